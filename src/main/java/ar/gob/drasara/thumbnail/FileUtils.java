package ar.gob.drasara.thumbnail;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicMatch;

import org.apache.tika.Tika;
import org.imgscalr.Scalr;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class FileUtils {

	/** Logger */
	protected static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * Determinar el content type de un archivo
	 * @param path la ruta del archivo
	 * @return el content type del archivo, o null si no se pudo determinar
	 */
	public static String genContentType(String path) {
		String contentType = null;

		try {
			// por nombre
			contentType = Files.probeContentType(Paths.get(path));
			File file = new File(path);

			// por la URL del archivo
			if (contentType == null) {
				URLConnection connection = file.toURL().openConnection();
				contentType = connection.getContentType();
				connection.getInputStream().close(); // getContentType deja el archivo abierto
			}

			// por parse
			if (contentType == null || contentType.equals("text/plain") || contentType.equals("content/unknown")) {
				Tika tika = new Tika();
				contentType = tika.detect(file);
			}

			// por parse
			if (contentType == null || contentType.equals("text/plain")) {
				try {
					MagicMatch match = Magic.getMagicMatch(file, false);
					contentType = match.getMimeType();
				} catch (Exception ex) {
				}
			}

		} catch (Exception ex) {
		}

		return contentType;
	}

	/**
	 * Generar un thumbnail de un Video utilizando JCodec
	 * @param src La ruta del archivo
	 * @param width ancho máximo
	 * @param height alto máximo
	 * @return un buffer con el resultado
	 */
	public static byte[] generateVideoThumb(String src, int width, int height) {
		try {
			int frameNumber = 150; // frame a capturar
			Picture frame = FrameGrab.getNativeFrame(new File(src), frameNumber);
			Transform transform = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
			Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
			transform.transform(frame, rgb);
			BufferedImage bi = AWTUtil.toBufferedImage(rgb);
			int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType();

			return resizeImage(bi, width, height, type);
		} catch (Exception ex) {
			logger.error("Error al intentar generar Thumbnail de Video", ex);
		}
		return null;
	}

	/**
	 * Generar un thumbnail de una imagén
	 * @param src La ruta del archivo
	 * @param width ancho máximo
	 * @param height alto máximo
	 * @return un buffer con el resultado
	 */
	public static byte[] generateImageThumb(String src, int width, int height) {
		try {
			return resizeImage(ImageIO.read(new File(src)), width, height, BufferedImage.TYPE_INT_ARGB);
		} catch (Exception ex) {
			logger.error("Error al intentar generar Thumbnail de imagen", ex);
		}
		return null;
	}
	
	/**
	 * Generar un thumbnail de un PDF utilizando PDFRenderer de com.sun.pdfview
	 * 
	 * @param src La ruta del archivo
	 * @param width ancho máximo
	 * @param height alto máximo
	 * @return un buffer con el resultado
	 */
	public static byte[] generatePDFThumb(String src, int width, int height) {
		try (RandomAccessFile raf = new RandomAccessFile(new File(src), "r"); FileChannel channel = raf.getChannel()) { 
			ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			PDFFile pdf = new PDFFile(buf);
	        if (pdf.getNumPages() <= 0) {
	            return null;        	
	        }
	        PDFPage page = pdf.getPage(0);
	        Rectangle rect = new Rectangle(0, 0, (int) page.getBBox().getWidth(), (int) page.getBBox().getHeight());
	        // ancho y alto son máximos: se mantiene la proporción de la página
	        if (rect.width * height > rect.height * width)
	            height = rect.height * width / rect.width;
	        else
	            width = rect.width * height / rect.height;

	        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	        Image image = page.getImage(width, height, rect, null, true, true);
	        Graphics2D bufImageGraphics = bufferedImage.createGraphics();
	        bufImageGraphics.drawImage(image, 0, 0, null);
	        
	        ByteArrayOutputStream ops = new ByteArrayOutputStream();
	        ImageIO.write(bufferedImage, "png", ops);
	        
	        return ops.toByteArray(); 
		}
		catch(Exception ex) { 
			logger.error("Error al intentar generar Thumbnail de PDF", ex);
		} 
		
		return null;
	}
	
	 /**
     * Utility method to resize an image to a given width & height.
     *
     * @param originalImage - Image to be resized
     * @param width - bound width to resize
     * @param height - bound height to resize
     * @param type - one of TYPE_INT_ARGB, TYPE_INT_ARGB_PRE, TYPE_INT_BGR, TYPE_INT_RGB or TYPE_CUSTOM
     */
    public static byte[] resizeImage(BufferedImage originalImage, int width, int height, int type)
            throws IOException {

    	int original_width = originalImage.getWidth();
        int original_height = originalImage.getHeight();
        int new_width = original_width;
        int new_heigth = original_height;

        // first check if we need to scale width
        if (original_width > width) {
            //scale width to fit
            new_width = width;
            //scale heigth to maintain aspect ratio
            new_heigth = (new_width * original_height) / original_width;
        }

        // then check if we need to scale even with the new height
        if (new_heigth > height) {
            //scale heigth to fit instead
            new_heigth = height;
            //scale width to maintain aspect ratio
            new_width = (new_heigth * original_width) / original_height;
        }    

        BufferedImage resizedImage = Scalr.resize(originalImage, Scalr.Method.ULTRA_QUALITY, new_width, new_heigth);        
        
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
	    ImageIO.write(resizedImage, "png", ops);			
	    return ops.toByteArray();
    }
}

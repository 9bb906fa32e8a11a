/*
 * Event-bus service that turns received file bytes into a PNG thumbnail. start reads settings,
 * ensures the temp directory exists and registers this object on the "thumbnail" address. handle
 * dispatches on the "action" header. content writes the bytes to a uniquely named temp file,
 * detects its type with FileUtils, picks the PDF, video or image generator and replies with the
 * result and its type. TEMP_PATH is static, shared by every instance.
 */
package ar.gob.drasara.thumbnail;

import ar.gob.drasara.msbase.BaseVerticle;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThumbnailVerticle extends BaseVerticle implements Handler<Message<JsonObject>> {
	
    /**
     * Assigned in start and read by content and stop.
     */
    public static String TEMP_PATH;
	
	@Override
	public void start() {
	    super.init("thumbnail.json");
		// Falls back to thumbnails_tmp/, relative to the working directory, when pathTemp is
		// absent.
		TEMP_PATH = localSetting.getString("pathTemp", "thumbnails_tmp/");
        try {
            // Succeeds if the directory already exists; a failure is only logged, and the consumer
            // is still registered.
            Files.createDirectories(Paths.get(TEMP_PATH));
        } catch (IOException ex) {
            Logger.getLogger(ThumbnailVerticle.class.getName()).log(Level.SEVERE, null, ex);
        }
        vertx.eventBus().consumer("thumbnail", this);
	}

	@Override
	public void stop() {
        try {
            // deleteIfExists removes only an empty directory; otherwise it throws, and the
            // exception is logged.
            Files.deleteIfExists(Paths.get(TEMP_PATH));
        } catch (IOException ex) {
            Logger.getLogger(ThumbnailVerticle.class.getName()).log(Level.SEVERE, null, ex);
        }
	}

	@Override
	public void handle(Message<JsonObject> e) {
		if (valid(e)) {
			String action = e.headers().get("action");
			switch (action) {
			case "content":
				content(e);
				break;
			default:
				replyEx(e, "No se encontró la action recibida: " + action);
				break;
			}
		}
	}
	
	/**
	 * Procesar el contenido binario que se recibió
	 * @param e el mensaje 
	 */
	public void content(Message<JsonObject> e) {
		JsonObject msg = e.body();
		JsonObject client = getClient(e);
		if (msg.containsKey("content")) {
			byte[] binary = msg.getBinary("content");

			// nombre aleatorio para el archivo temporal
			Path path = Paths.get(TEMP_PATH, UUID.randomUUID().toString());

			// la detección y la generación del thumbnail bloquean: corren fuera del event loop
			vertx.fileSystem().writeFile(path.toString(), Buffer.buffer(binary), r -> vertx.executeBlocking(() -> {
				if (r.succeeded()) {
					// Leer el content type del archivo
					String contentType = FileUtils.genContentType(path.toString());

					if (contentType == null) {
						replyEx(e, "No se pudo determinar el contentType del archivo recibido");
					} 
					else {
						// These bounds are maximums, and the generators keep the aspect ratio.
						int width = e.body().getInteger("width", 100);
						int height = e.body().getInteger("height", 100);

						// Stays null for other types, and also when a generator fails, because
						// each one returns null on error.
						byte[] res = null;  // resultado

						// Generar el thumb
						if ("application/pdf".equals(contentType)) {
							res = FileUtils.generatePDFThumb(path.toString(), width, height);
						} 
						else if (contentType.startsWith("video")) {
							res = FileUtils.generateVideoThumb(path.toString(), width, height);
						} 
						else if (contentType.startsWith("image")) {
							res = FileUtils.generateImageThumb(path.toString(), width, height);
						}

						if (res == null) {
							replyEx(e, "No se pudo generar el thumbnail del contentType " + contentType);
						} else {
							loggerInfo(client, "Generado: " + path.toString() + " " + contentType + " " + width + "x" + height);
							e.reply(new JsonObject()
									.put("content", res)
									.put("contentType", contentType));
						}

						vertx.fileSystem().delete(path.toString());
					}

				} else {
					replyEx(e, r.cause());
				}
				// The Callable must return a value; replies are already sent inside it.
				return null;
			}));
		} 
		else {
			replyEx(e, "No se recibió ningún content");
		}
	}
}

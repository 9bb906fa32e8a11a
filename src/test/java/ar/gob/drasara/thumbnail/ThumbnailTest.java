/*
 * Deploys the thumbnail verticle once on a local Vert.x and waits until the "test" secret is in
 * ThumbnailHandler.clients. The tests then send every request through a Thumbnail client, so
 * replies and errors travel over the event bus. Helpers block on futures, pull out failure
 * messages, build blank PNGs and count descriptors left open in the temporary folder. The static
 * vertx and thumbnail are shared by all tests, which read and write files in the working
 * directory.
 */
package ar.gob.drasara.thumbnail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ar.gob.drasara.filecloud.FileCloud;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pruebas del servicio desplegado como lo hace Main, pedido a través de Thumbnail.
 * Corren en target/test-classes, con thumbnail.json y los archivos de prueba.
 */
class ThumbnailTest {

	static Vertx vertx;
	static Thumbnail thumbnail;

	@BeforeAll
	static void desplegar() throws Exception {
		vertx = Vertx.vertx();
		esperar(vertx.deployVerticle(new ThumbnailVerticle()));
		// Polls until the test secret is loaded, so later requests are not rejected as coming from
		// an unknown client.
		esperarCliente("test", true);
		thumbnail = new Thumbnail("test", vertx);
	}

	@AfterAll
	static void cerrar() throws Exception {
		esperar(vertx.close());
	}

	static <T> T esperar(Future<T> future) throws Exception {
		// A failed future makes get throw ExecutionException wrapping the cause, and more than 30
		// seconds without completion throws TimeoutException.
		return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
	}

	static String error(Future<?> future) {
		// Returns the cause's message, which for a reply carrying "error" is that text; a future
		// that succeeds fails the test here.
		return assertThrows(ExecutionException.class, () -> esperar(future)).getCause().getMessage();
	}

	/** espera a que la lista de clientes tenga (o no) el secret, tras cargar setting.json */
	static void esperarCliente(String secret, boolean presente) throws InterruptedException {
		// Tries at most 100 times, 100 ms apart (about 10 seconds), and returns quietly on
		// timeout, so the next assertion reports the failure.
		for (int i = 0; i < 100 && ThumbnailHandler.clients.containsKey(secret) != presente; i++)
			Thread.sleep(100);
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream ops = new ByteArrayOutputStream();
		// The new TYPE_INT_RGB image is all black, so the bytes are a valid PNG with only its size
		// mattering.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", ops);
		return ops.toByteArray();
	}

	/** archivos de la carpeta temporal que el proceso aún tiene abiertos */
	static long abiertos() throws IOException {
		// Canonical path, so it can be compared with the resolved targets of the /proc/self/fd
		// links, which exist only on Linux.
		String tmp = new File(ThumbnailVerticle.TEMP_PATH).getCanonicalPath();
		return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
			try {
				return Files.readSymbolicLink(fd.toPath()).startsWith(tmp);
			} catch (IOException ex) {
				// A descriptor whose link can't be read, for example one closed during the
				// listing, is not counted.
				return false;
			}
		}).count();
	}

	static BufferedImage assertPng(byte[] bytes, int width, int height) throws IOException {
		// Bytes 1 to 3 of the PNG signature spell "PNG".
		assertEquals("PNG", new String(bytes, 1, 3));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		return image;
	}

	@Test
	void imagenPorLasTresFormas() throws Exception {
		Files.write(Paths.get("foto.png"), png(200, 100));
		esperar(thumbnail.generate(new File("foto.png"), "foto_thumb.png", 50, 50));
		// 200x100 fitted in 50x50 scales by 0.25, giving 50x25.
		assertPng(Files.readAllBytes(Paths.get("foto_thumb.png")), 50, 25);

		esperar(thumbnail.generate(png(200, 100), "bytes_thumb.png", 50, 50));
		assertPng(Files.readAllBytes(Paths.get("bytes_thumb.png")), 50, 25);

		// 100x200 fitted in 40x40 scales by 0.2, giving 20x40.
		assertPng(esperar(thumbnail.generate(png(100, 200), 40, 40)), 20, 40);
	}

	@Test
	void pdfPrimeraPagina() throws Exception {
		// la página de 200x100 mantiene su proporción dentro de 100x100
		BufferedImage image = assertPng(esperar(thumbnail.generate(Files.readAllBytes(Paths.get("sample.pdf")), 100, 100)), 100, 50);
		// el rectángulo azul de la página ocupa el centro
		assertEquals(0x0000ff, image.getRGB(50, 25) & 0xffffff);
		// Rendering the PDF must leave no temporary file open.
		assertEquals(0, abiertos());
	}

	@Test
	void imagenGrandeNoDetieneOtrosPedidos() throws Exception {
		byte[] grande = png(2000, 2000);
		Future<byte[]> lento = thumbnail.generate(grande, 100, 100);
		// desde que el archivo temporal está escrito, el thumbnail tarda cientos de ms
		File tmp = new File(ThumbnailVerticle.TEMP_PATH);
		// Waits up to about one second for a temporary file with the full size of the big PNG,
		// meaning the slow request has reached conversion.
		for (int i = 0; i < 100 && Arrays.stream(tmp.listFiles()).noneMatch(f -> f.length() == grande.length); i++)
			Thread.sleep(10);
		Thread.sleep(50);
		// This quick request must fail while the slow one is still pending, showing that the
		// conversion does not block other messages.
		assertEquals("No se recibió ningún content", error(thumbnail.request("thumbnail", "content", new JsonObject())));
		assertFalse(lento.isComplete());
		assertPng(esperar(lento), 100, 100);
	}

	@Test
	void videoFrame() throws Exception {
		// The frame keeps its proportion inside 48x48, giving 48x32.
		assertPng(esperar(thumbnail.generate(Files.readAllBytes(Paths.get("sample.mp4")), 48, 48)), 48, 32);
	}

	@Test
	void contentTypeSinExtension() throws Exception {
		Files.copy(Paths.get("sample.pdf"), Paths.get("sin_extension"), StandardCopyOption.REPLACE_EXISTING);
		// With no extension, the type must come from the file's content.
		assertEquals("application/pdf", FileUtils.genContentType("sin_extension"));
	}

	@Test
	void secretDesconocido() throws Exception {
		Files.deleteIfExists(Paths.get("otro_thumb.png"));
		assertEquals("No se encontró ningún cliente con el secret recibido",
				error(new Thumbnail("otro", vertx).generate(png(10, 10), "otro_thumb.png", 10, 10)));
		// A rejected secret must leave no output file.
		assertFalse(Files.exists(Paths.get("otro_thumb.png")));
	}

	@Test
	void sinContentYActionDesconocida() {
		assertEquals("No se recibió ningún content", error(thumbnail.request("thumbnail", "content", new JsonObject())));
		assertEquals("No se encontró la action recibida: otra", error(thumbnail.request("thumbnail", "otra", new JsonObject())));
	}

	@Test
	void textoNoSoportado() throws Exception {
		Files.writeString(Paths.get("texto.txt"), "Esto es un texto plano.\n");
		Files.deleteIfExists(Paths.get("texto_thumb.png"));
		assertEquals("No se pudo generar el thumbnail del contentType text/plain",
				error(thumbnail.generate(new File("texto.txt"), "texto_thumb.png", 50, 50)));
		assertFalse(Files.exists(Paths.get("texto_thumb.png")));
	}

	@Test
	void clienteAgregadoYQuitado() throws Exception {
		// Uses the file cloud secret from thumbnail.json, so setting.json is written under that
		// secret's folder.
		String secret = vertx.fileSystem().readFileBlocking("thumbnail.json").toJsonObject().getJsonObject("filecloud").getString("secret");
		FileCloud fc = new FileCloud(secret, vertx);
		JsonObject test = new JsonObject().put("secret", "test").put("client_id", "test");
		Thumbnail nuevo = new Thumbnail("nuevo", vertx);

		JsonArray clients = new JsonArray().add(test).add(new JsonObject().put("secret", "nuevo").put("client_id", "nuevo"));
		esperar(fc.write(new JsonObject().put("clients", clients).encode().getBytes(), "setting.json"));
		// The FileCloud watcher checks once per second, so the new client appears only after a
		// reload.
		esperarCliente("nuevo", true);
		assertPng(esperar(nuevo.generate(png(20, 20), 10, 10)), 10, 10);

		esperar(fc.write(new JsonObject().put("clients", new JsonArray().add(test)).encode().getBytes(), "setting.json"));
		esperarCliente("nuevo", false);
		// Once removed from setting.json, the secret is rejected like any unknown one.
		assertEquals("No se encontró ningún cliente con el secret recibido", error(nuevo.generate(png(20, 20), 10, 10)));
	}
}

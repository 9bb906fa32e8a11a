/*
 * Reemplazo local del servicio file cloud, que no se puede tener aquí: guarda los archivos
 * en disco, en la carpeta filecloud/SECRET/ de donde corre el programa.
 */
package ar.gob.drasara.filecloud;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileCloud {

	private Vertx vertx;
	private Path folder;

	public FileCloud(String secret, Vertx vertx) {
		this.vertx = vertx;
		this.folder = Paths.get("filecloud", secret);
	}

	public Future<Boolean> exist(String path) {
		return vertx.fileSystem().exists(folder.resolve(path).toString());
	}

	public Future<Void> write(byte[] bytes, String path) {
		Path file = folder.resolve(path);
		return vertx.fileSystem().mkdirs(file.getParent().toString())
			.compose(created -> vertx.fileSystem().writeFile(file.toString(), Buffer.buffer(bytes)));
	}

	public Future<Buffer> readAsBuffer(String path) {
		return vertx.fileSystem().readFile(folder.resolve(path).toString());
	}

	/**
	 * Llama al handler cada vez que cambia la fecha de modificación del archivo guardado,
	 * sea por write o por una edición en disco. Se revisa una vez por segundo.
	 */
	public void watch(String path, Handler<Void> handler) {
		File file = folder.resolve(path).toFile();
		long[] modified = { file.lastModified() };
		vertx.setPeriodic(1000, id -> {
			long current = file.lastModified();
			if (current != modified[0]) {
				modified[0] = current;
				handler.handle(null);
			}
		});
	}
}

/*
 * Produces thumbnail images by sending raw image bytes with a target width and height through the
 * inherited request call, and taking the reply's binary content field as the result. The overloads
 * with a destination wrap that call: one first reads the source file asynchronously, then each
 * writes the returned bytes to dest, failing with the first read, request or write error.
 */
package ar.gob.drasara.thumbnail;

import ar.gob.drasara.msbase.BaseServ;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;

public class Thumbnail extends BaseServ {

	protected static final Logger		logger	= LoggerFactory.getLogger(Thumbnail.class);
	
	public static final String THUMB = "_thumb.png";

	public Thumbnail(String secret, Vertx vertx) {
		super(secret, vertx);
	}
	
	public Future<Void> generate(File file, String dest, int width, int height) {
		Promise<Void> promise = Promise.promise();	
		vertx.fileSystem().readFile(file.getAbsolutePath(), readResult-> {
			if (readResult.succeeded()) {
				// The write starts only after the request succeeds, so a failed request never
				// creates or overwrites dest.
				generate(readResult.result().getBytes(), width, height).onSuccess(bytes-> {
					vertx.fileSystem().writeFile(dest, Buffer.buffer(bytes), writeResult-> {
						if (writeResult.succeeded()) {
							promise.complete();
						} else promise.fail(writeResult.cause());
					});
					
					
				}).onFailure(promise::fail);
			} else promise.fail(readResult.cause());
		});
		return promise.future();
	}
	
	public Future<Void> generate(byte[] content, String dest, int width, int height) {
		Promise<Void> promise = Promise.promise();	
	
		generate(content, width, height).onSuccess(bytes-> {
			vertx.fileSystem().writeFile(dest, Buffer.buffer(bytes), writeResult-> {
				if (writeResult.succeeded()) {
					promise.complete();
				} else promise.fail(writeResult.cause());
			});
		}).onFailure(promise::fail);
				
		return promise.future();
	}
	
	
	public Future<byte[]> generate(byte[] buffer, int width, int height) {
		Promise<byte[]>	promise	=	Promise.promise();
			
		// JsonObject stores the byte array as Base64 text, and getBinary decodes the reply's
		// content field back to bytes.
		request("thumbnail", "content", new JsonObject().put("content", buffer).put("width", width).put("height", height))
		.onComplete(ar->{
			if (ar.succeeded()) {
				promise.complete(ar.result().getBinary("content"));
			} else promise.fail(ar.cause());
		});
		return promise.future();
	}
}

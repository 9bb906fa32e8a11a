/*
 * Replies to event-bus requests carrying a file's bytes with a thumbnail of that file, once the
 * request's secret matches a known client. The constructor reads a config file, builds a FileCloud
 * from its "filecloud" secret, checks for "setting.json" there (writing a default one if it is
 * absent) and loads it through initSetting, loading it again whenever the watch callback fires.
 * initSetting rebuilds the static clients map and completes the inicialized promise. handle routes
 * on the "action" header; content writes the bytes to a temp file, detects the type, generates the
 * thumbnail on a worker thread, replies and deletes the file.
 */
package ar.gob.drasara.thumbnail;

import ar.gob.drasara.filecloud.FileCloud;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ThumbnailHandler implements Handler<Message<JsonObject>> {
	 protected static final Logger logger = LoggerFactory.getLogger(ThumbnailHandler.class);
	 private Vertx vertx;
	 
	 /**
	  * Replaced by a new promise on each initSetting call, so a future taken earlier does not
	  * follow later reloads.
	  */
	 public Promise inicialized = Promise.promise();
	 /**
	  * Keyed by each client's "secret" and shared by all instances; a later entry with the same
	  * secret overwrites an earlier one.
	  */
	 public static Map<String, JsonObject> clients = new HashMap<>();
	 public FileCloud fc;

	 
	 /**
	  * Each request writes here under a random UUID name, and the file is deleted once a type has
	  * been detected or rejected.
	  */
	 public static final String TEMP_PATH = "thumbnails_tmp/";

	public ThumbnailHandler(Vertx vertx, String configfile) {
		this.vertx = vertx;

			// The read is asynchronous, so fc stays null until this callback runs, and if the read
			// fails nothing further happens.
			vertx.fileSystem().readFile(configfile, r -> {
				if (r.succeeded()) {
					JsonObject jo = r.result().toJsonObject().getJsonObject("filecloud");
					fc = new FileCloud(jo.getString("secret"), vertx);

					// verifico si existe el archivo setting.json
					fc.exist("setting.json").onSuccess(exists -> {
						if(!exists) {
							// si no existe generamos uno gen\u00e9rico
							JsonObject setting = new JsonObject()
								.put("clients", new JsonArray().add(new JsonObject().put("secret", "test").put("client_id", "test")));
							
							fc.write(setting.encodePrettily().getBytes(),  "setting.json").onSuccess(written -> {
								initSetting();
							});
						}
						else
							initSetting();
					})
					.onFailure(throwable -> logger.error("", throwable));

					

					// escucha cambios en el archivo setting.json
					fc.watch("setting.json", h -> {
						logger.info("initsetting por watch de filecloud");
						initSetting();
					});
				}
			});
	}

	private void initSetting() {
		inicialized = Promise.promise();
		fc.readAsBuffer("setting.json").onSuccess(buffer -> {
			// A fresh map is assigned rather than the old one being cleared, so lookups during a
			// reload still see the previous table.
			clients = new HashMap<>();
			
			var clientsArr = buffer.toJsonObject().getJsonArray("clients");
			
			for(int i=0; i < clientsArr.size(); i++) {
				var client = clientsArr.getJsonObject(i);
				clients.put(client.getString("secret"), client);
			}
			
			if(!inicialized.future().isComplete()) 
				inicialized.handle(Future.succeededFuture());
				
		}).onFailure(throwable -> inicialized.handle(Future.failedFuture(throwable)));
	}


	@Override
	public void handle(Message<JsonObject> e) {
		var action = e.headers().get("action");

		// Only "content" is dispatched; any other header value gets an error reply that names the
		// action.
		switch (action) {
			case "content" :
				content(e);
				break;
			default:
				e.reply(new JsonObject().put("error", "No se encontr\u00f3 la action recibida: " + action));
				break;
		}
	}

	public void content(Message<JsonObject> e) {

		JsonObject msg = e.body();
		

		if (clients.containsKey(msg.getString("secret"))) {
			JsonObject client = clients.get(msg.getString("secret"));
			// genero un thumbnail directo al content y lo responde en un JsonObject via eventbus

			if (msg.containsKey("content")) {
				byte[] binary = msg.getBinary("content");
				// A random name keeps concurrent requests from writing to the same temp file.
				Path path = Paths.get(TEMP_PATH, UUID.randomUUID().toString());
				
				// la detección y la generación del thumbnail bloquean: corren fuera del event loop
				vertx.fileSystem().writeFile(path.toString(), Buffer.buffer(binary), r -> vertx.executeBlocking(() -> {
					if (r.succeeded()) {
						String contentType = FileUtils.genContentType(path.toString());
						if (contentType == null) {
							e.reply(new JsonObject().put("error","No se pudo determinar el contentType del archivo recibido"));
							vertx.fileSystem().delete(path.toString(), deleted -> {
								
							});
						} else {
							// Missing sizes default to 100, so a body with only content and secret
							// yields a 100x100 thumbnail.
							int width = e.body().getInteger("width", 100);
							int height = e.body().getInteger("height", 100);
							
							byte[] res = null;

							// PDF is matched exactly, then any video/ or image/ prefix; a type
							// such as text/plain leaves res null and gets the error reply below.
							if ("application/pdf".equals(contentType)) {
								res = FileUtils.generatePDFThumb(path.toString(), width, height);

							} else if (contentType.startsWith("video")) {
								res = FileUtils.generateVideoThumb(path.toString(), width, height);

							} else if (contentType.startsWith("image")) {

								res = FileUtils.generateImageThumb(path.toString(), width, height);
							}
							if (res == null) {
								loggerInfo(client, "No se pudo generar: " + path.toString());
								e.reply(new JsonObject().put("error","No se pudo generar el thumbnail del contentType " + contentType));
							}
							else {
								loggerInfo(client, "Generado: " + path.toString() + " " + contentType + " " + width + "x" + height);

								e.reply(new JsonObject().put("content", res).put("contentType", contentType));
							}
							
							vertx.fileSystem().delete(path.toString(), deleted -> {
								
							});
						}

					} else {
						e.reply(new JsonObject().put("error", r.cause().getMessage()));
					}

					// The reply has already been sent inside the block, so the blocking result
					// carries nothing.
					return null;
				}));
			} else {
				e.reply(new JsonObject().put("error", "No se recibi\u00f3 ning\u00fan content"));
			}
		} else {
			e.reply(new JsonObject().put("error", "No se encontr\u00f3 ning\u00fan cliente con el secret recibido"));
		}
	}
	
	public void loggerInfo(JsonObject client, String sms) {
		logger.info("ThumbnailVerticle | client_id: " + client.getString("client_id") + " | " + sms);
	}

}

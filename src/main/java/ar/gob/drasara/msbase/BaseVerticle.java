package ar.gob.drasara.msbase;

import ar.gob.drasara.thumbnail.ThumbnailHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public abstract class BaseVerticle extends AbstractVerticle {

	protected static final Logger logger = LoggerFactory.getLogger(BaseVerticle.class);

	/** configuración leída del archivo de configuración */
	protected JsonObject localSetting;

	/**
	 * Leer la configuración e iniciar la lista de clientes de setting.json
	 * @param configfile el archivo de configuración
	 */
	public void init(String configfile) {
		localSetting = vertx.fileSystem().readFileBlocking(configfile).toJsonObject();
		new ThumbnailHandler(vertx, configfile);
	}

	/**
	 * @return el cliente cuyo secret trae el mensaje, o null si no hay ninguno
	 */
	public JsonObject getClient(Message<JsonObject> e) {
		return ThumbnailHandler.clients.get(e.body().getString("secret"));
	}

	/**
	 * @return true si el secret del mensaje es de un cliente; si no, responde el error
	 */
	public boolean valid(Message<JsonObject> e) {
		if (getClient(e) != null)
			return true;
		replyEx(e, "No se encontr\u00f3 ning\u00fan cliente con el secret recibido");
		return false;
	}

	public void replyEx(Message<JsonObject> e, String error) {
		e.reply(new JsonObject().put("error", error));
	}

	public void replyEx(Message<JsonObject> e, Throwable ex) {
		replyEx(e, ex.getMessage());
	}

	public void loggerInfo(JsonObject client, String sms) {
		logger.info("ThumbnailVerticle | client_id: " + client.getString("client_id") + " | " + sms);
	}
}

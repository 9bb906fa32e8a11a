package ar.gob.drasara.msbase;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

public class BaseServ {

	protected String secret;
	protected Vertx vertx;

	public BaseServ(String secret, Vertx vertx) {
		this.secret = secret;
		this.vertx = vertx;
	}

	/**
	 * Enviar el body con el secret y la action al servicio por el eventbus
	 * @return el body de la respuesta; falla con el texto de "error" si la respuesta lo trae
	 */
	public Future<JsonObject> request(String address, String action, JsonObject body) {
		DeliveryOptions options = new DeliveryOptions().addHeader("action", action);
		return vertx.eventBus().<JsonObject>request(address, body.put("secret", secret), options).compose(reply -> {
			if (reply.body().containsKey("error"))
				return Future.failedFuture(reply.body().getString("error"));
			return Future.succeededFuture(reply.body());
		});
	}
}

package ar.gob.drasara.thumbnail;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Ejemplo de uso de Thumbnail: se une al cluster de cluster.yaml y pide el thumbnail de un archivo.
 * Argumentos: secret origen destino ancho alto
 */
public class Ejemplo {

	public static void main(String[] args) throws FileNotFoundException {
		String secret = args[0], src = args[1], dest = args[2];
		int width = Integer.parseInt(args[3]), height = Integer.parseInt(args[4]);

		FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
		VertxOptions options = new VertxOptions().setClusterManager(new HazelcastClusterManager(yamlConfig));

		Vertx.clusteredVertx(options, res -> {
			if (res.failed()) {
				System.out.println(res.cause());
				return;
			}
			Vertx vertx = res.result();
			new Thumbnail(secret, vertx).generate(new File(src), dest, width, height).onComplete(ar -> {
				if (ar.succeeded())
					System.out.println("Thumbnail generado: " + dest);
				else
					System.out.println("Error: " + ar.cause().getMessage());
				vertx.close();
			});
		});
	}
}

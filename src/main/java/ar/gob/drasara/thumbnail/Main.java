/*
 * Starts a clustered Vert.x instance whose Hazelcast cluster is configured from cluster.yaml in
 * the working directory; once the node has joined, it deploys one ThumbnailVerticle, and if
 * joining fails it only prints the cause.
 */
package ar.gob.drasara.thumbnail;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {

	public static void main(String[] args) throws FileNotFoundException {

		FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
		ClusterManager mgr = new HazelcastClusterManager(yamlConfig);

		VertxOptions options = new VertxOptions().setClusterManager(mgr);
		options.setBlockedThreadCheckInterval(120 * 1000 /* 2m */);

		Vertx.clusteredVertx(options, res -> {
			if (res.succeeded()) {
				Vertx vertx = res.result();
				vertx.deployVerticle(new ThumbnailVerticle());
			} else {
				System.out.println(res.cause());
			}
		});
	}
}

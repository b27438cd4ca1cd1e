// Stand-in for the app's server and the map server, which can't be had here: see README.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class StubServer {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8"));
			if (exchange.getRequestMethod().equals("POST")) {
				try (OutputStream out = new FileOutputStream(file, true)) {
					out.write(exchange.getRequestBody().readAllBytes());
					out.write('\n');
				}
				exchange.sendResponseHeaders(200, -1);
			} else if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}

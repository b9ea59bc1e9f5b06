// Stand-in for the licence server that Tools/Authenticate talks to, which can't be had here.
// A small local HTTP server that answers every request (api-activate, api-verify, api-deactivate)
// with an "errors" reply naming the request, and prints each request; it never grants a licence.
// Start by hand: java -cp target/classes licenceserver.LicenceServer 18181
package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

	private static HttpServer server;

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", LicenceServer::refuse);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = path.substring(path.lastIndexOf('/') + 1);
		System.out.println("licence server stand-in: " + exchange.getRequestURI());
		String body = "{\"errors\":[\"" + request + " refused: this licence server grants no licences\"]}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18181;
		start(port);
		System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port + "/");
	}
}

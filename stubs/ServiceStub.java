/*
 * Stand-in for the game's online service and purchase page, which cannot be had here. It answers
 * on this machine only: every registration (request kind 3), activation (kind 2) and ranking
 * request (kind 0) is refused, and the purchase page answers that nothing is paid.
 * Start it with: java stubs/ServiceStub.java [port]   (port 8765 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class ServiceStub {
	/** The game's answer codes: 1 the registration is refused, 5 the activation code is refused. */
	private static final byte REFUSED = 1, CODE_REFUSED = 5;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service", exchange -> {
			InputStream in = exchange.getRequestBody();
			int kind = in.read();
			in.readAllBytes();
			System.out.println("service: request kind " + kind + ", refused");
			reply(exchange, "application/octet-stream", new byte[] { kind == 2 ? CODE_REFUSED : REFUSED });
		});
		server.createContext("/buy", exchange -> {
			System.out.println("purchase page: " + exchange.getRequestURI() + ", unpaid");
			reply(exchange, "text/plain", "unpaid".getBytes("US-ASCII"));
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("service stand-in on http://localhost:" + port + "/service and /buy");
	}
}

/*
 * Stand-in for the outside servers the app calls, on loopback; not part of the app.
 *  - /generate_204 answers 204, as the connectivity test expects (the "test_url" setting points at it).
 *  - /share is the share server: a POST carries networks, a line each, "BSSID\tSSID\tkey type\tpassword";
 *    each is kept by BSSID, and the answer lists every network kept, in the same format.
 * Start: java stubs/ShareServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class ShareServer {

	// network lines by BSSID
	private final Map<String, String> networks = new TreeMap<String, String>();
	private final HttpServer server;

	public ShareServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/generate_204", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.createContext("/share", this::share);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void share(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder answer = new StringBuilder();
		synchronized (networks) {
			for (String line : body.split("\n")) {
				if (!line.isEmpty()) {
					networks.put(line.split("\t", 2)[0], line);
				}
			}
			for (String line : networks.values()) {
				answer.append(line).append('\n');
			}
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream output = exchange.getResponseBody();
		output.write(bytes);
		output.close();
	}

	public static void main(String[] args) throws IOException {
		ShareServer server = new ShareServer(Integer.parseInt(args[0]));
		System.out.println("ShareServer on http://localhost:" + server.getPort() + "/ (generate_204, share)");
	}
}

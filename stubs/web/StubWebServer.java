// Stand-in for the app's web site: a small static file server on 127.0.0.1 that serves a folder
// (the sample lists, books and music) with a Last-Modified header.
// Run: java stubs/web/StubWebServer.java [port] [folder]   (defaults 18080, stubs/web/files)
package stubweb;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class StubWebServer {
	private static final Map<String, String> TYPES = Map.of("csv", "text/csv; charset=UTF-8",
			"txt", "text/plain; charset=UTF-8", "wav", "audio/wav");

	public static HttpServer start(int port, Path root) throws IOException {
		Path dir = root.toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
			String method = exchange.getRequestMethod();
			boolean head = method.equals("HEAD");
			if (!(head || method.equals("GET")) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file);
			String name = file.getFileName().toString();
			exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(
					name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port, Paths.get(args.length > 1 ? args[1] : "stubs/web/files"));
		System.out.println("Serving on http://127.0.0.1:" + port + "/");
	}
}

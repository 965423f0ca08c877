/*
 * Stand-in for the app's update server, which can't be had here. IntroActivity asks
 * http://updates.example/app/version.txt for the newest version (the last line of the body);
 * this serves that path from a file on this machine, read anew on every request, on loopback
 * port 80. The host name reaches it through the hosts file beside this one, given to the JVM that
 * runs the app as -Djdk.net.hosts.file (the pom does so for the tests and the start).
 *
 * Run: java stubs/update-server/UpdateServer.java [version file] [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
	public static HttpServer start(Path versionFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/app/version.txt", exchange -> {
			byte[] body;
			int status = 200;
			try {
				body = Files.readAllBytes(versionFile);
			} catch (IOException e) {
				body = new byte[0];
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args.length > 0 ? args[0] : "stubs/update-server/version.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(file, port);
		System.out.println("serving " + file + " as http://updates.example/app/version.txt on 127.0.0.1:" + port);
	}
}

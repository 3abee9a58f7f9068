/*
 * A stand-in for the JSON data service that the library's tasks call, for tries and tests on this
 * machine. It serves HTTPS on localhost with the self-signed certificate in stubs/localhost.p12,
 * checks each request's signature as SignedHttpFetcher makes it, and answers with the file
 * DATA_FOLDER/<request path>.
 *
 * Run from the project's root: java stubs/dataservice/DataService.java PORT DATA_FOLDER UID KEY
 */
package dataservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DataService {

	public static final String KEYSTORE = "stubs/localhost.p12";
	private static final char[] PASSWORD = "standin".toCharArray();

	private final HttpsServer server;
	private final Path dataFolder;
	private final String uid;
	private final String key;

	/**
	 * Starts serving dataFolder on localhost:port; port 0 takes a free one, which port() tells.
	 */
	public DataService(int port, Path dataFolder, String uid, String key) throws Exception {
		this.dataFolder = dataFolder;
		this.uid = uid;
		this.key = key;
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * An SSLContext holding the certificate as both its key and its only trusted one, so that a
	 * client can trust this stand-in with its socket factory.
	 */
	public static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestURI());
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}

		byte[] body;
		int code = 200;
		String reason = checkSignature(query);
		if (reason != null) {
			body = ("{\"status\": \"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		} else {
			// Unlike a live weather data service, whose answer depends on the location, language
			// and other query values, this one picks the answer by the request path alone and
			// ignores every query value except uid, ts, ttl and sig.
			Path file = dataFolder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				code = 404;
				body = ("{\"status\": \"No data at " + exchange.getRequestURI().getPath() + "\"}")
						.getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Returns why the request's uid, sig, ts and ttl are refused, or null when they pass.
	 */
	private String checkSignature(Map<String, String> query) {
		if (!uid.equals(query.get("uid"))) {
			return "Unknown uid";
		}
		String signed = "ts=" + query.get("ts") + "&ttl=" + query.get("ttl") + "&uid=" + uid;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
			String expected = Base64.getEncoder().encodeToString(
					mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(query.get("sig"))) {
				return "Wrong signature";
			}
			long expiry = Long.parseLong(query.get("ts")) + Long.parseLong(query.get("ttl"));
			if (System.currentTimeMillis() / 1000L > expiry) {
				return "Signature expired";
			}
		} catch (Exception e) {
			return "Bad signature: " + e;
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		DataService service = new DataService(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
		System.out.println("Data service stand-in on https://localhost:" + service.port() + "/");
	}

}

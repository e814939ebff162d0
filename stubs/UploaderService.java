// Stand-in for the upload service that the app talks to, which can't be had here. Run from the
// project root: java stubs/UploaderService.java <upload folder>
// Users come from stubs/users.txt; settings and categories are kept per user while it runs;
// uploads are saved as <upload folder>/<user>/<category>/<file name>. An HTTP CONNECT relay on
// 127.0.0.1:18443 tunnels to an HTTPS server whose certificate (stubs/uploader-service.p12,
// password changeit) names www.uploader-service.example.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploaderService {
	static final int RELAY_PORT = 18443;
	static final String HOST = "www.uploader-service.example";
	static final Map<String, User> users = new LinkedHashMap<>();
	static Path uploads;

	static class User {
		String password, id, width = "800", quality = "85", watermark = "-1";
		TreeMap<Integer, String> categories = new TreeMap<>(Map.of(1, "General", 2, "Family"));
	}

	public static void main(String[] args) throws Exception {
		uploads = Path.of(args.length > 0 ? args[0] : "uploads");
		for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length < 3) continue;
			User user = new User();
			user.password = f[1];
			user.id = f[2];
			users.put(f[0], user);
		}

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/uploader-service.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", UploaderService::handle);
		server.start();
		int httpsPort = server.getAddress().getPort();

		ServerSocket relay = new ServerSocket(RELAY_PORT, 50, InetAddress.getLoopbackAddress());
		System.out.println("Uploader stand-in: CONNECT relay on 127.0.0.1:" + RELAY_PORT + ", uploads in " + uploads.toAbsolutePath());
		while (true) {
			Socket client = relay.accept();
			new Thread(() -> tunnel(client, httpsPort)).start();
		}
	}

	/** Answers one CONNECT to the service's host by piping the connection to the HTTPS server. */
	static void tunnel(Socket client, int httpsPort) {
		try (client) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b == -1) return;
				head.append((char) b);
			}
			OutputStream out = client.getOutputStream();
			if (!head.toString().startsWith("CONNECT " + HOST + ":")) {
				out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket target = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread back = new Thread(() -> pipe(target, client));
				back.start();
				pipe(client, target);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] file = null;
		String fileName = null;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String raw = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) continue;
				String header = part.substring(0, split);
				String value = part.substring(split + 4, part.length() - 2);
				String name = attribute(header, "name");
				String partFileName = attribute(header, "filename");
				if (partFileName != null) {
					fileName = new String(partFileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					file = value.getBytes(StandardCharsets.ISO_8859_1);
				} else if (name != null) {
					params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		String answer = answer(exchange.getRequestURI().getPath(), params, fileName, file);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static String answer(String path, Map<String, String> p, String fileName, byte[] file) throws IOException {
		User user = users.get(p.get("username"));
		if (path.equals("/login.php")) {
			if (!"verify".equals(p.get("mode")) || user == null || !user.password.equals(p.get("user_password"))) return "FAIL\n";
			return "userid=" + user.id + "\nappserver=" + HOST + "\nenv=/ssb\nim=/iosupl.php\n";
		}
		if (user == null || !user.id.equals(p.get("userid"))) return "FAIL\n";
		switch (String.valueOf(p.get("pagemode"))) {
			case "iosuplGetpref":
				StringBuilder categories = new StringBuilder();
				for (Map.Entry<Integer, String> c : user.categories.entrySet()) {
					categories.append(categories.length() > 0 ? "," : "").append(c.getValue()).append('|').append(c.getKey());
				}
				return "uplWidth=" + user.width + "~640 px|640,800 px|800,1024 px|1024,1600 px|1600\n"
						+ "uplQuality=" + user.quality + "~Low|60,Medium|85,High|100\n"
						+ "upl_category=~" + categories + "\n"
						+ "uplApplyWmark=" + user.watermark + "\n";
			case "iosuplSetpref":
				user.quality = p.get("uplQuality");
				user.width = p.get("uplWidth");
				user.watermark = p.get("uplApplyWatermark");
				return "OK\n";
			case "SSBiosupl":
				if (file == null) return "FAIL\n";
				String category = p.getOrDefault("upl_category", "");
				String newCategory = p.getOrDefault("uplNewCat", "");
				if (!newCategory.isEmpty()) {
					Integer id = null;
					for (Map.Entry<Integer, String> c : user.categories.entrySet()) {
						if (c.getValue().equals(newCategory)) id = c.getKey();
					}
					if (id == null) {
						id = user.categories.lastKey() + 1;
						user.categories.put(id, newCategory);
					}
					category = String.valueOf(id);
				}
				Path target = uploads.resolve(p.get("username")).resolve(category).resolve(Path.of(fileName).getFileName());
				Files.createDirectories(target.getParent());
				Files.write(target, file);
				return "OK\n";
			default:
				return "FAIL\n";
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The value of name="…" in a part's Content-Disposition, or null. */
	static String attribute(String header, String name) {
		for (String piece : header.split(";")) {
			String s = piece.trim();
			if (s.startsWith(name + "=\"")) return s.substring(name.length() + 2, s.indexOf('"', name.length() + 2));
		}
		return null;
	}
}

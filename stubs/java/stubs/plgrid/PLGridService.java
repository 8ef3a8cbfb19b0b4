/*
 * Stand-in for PLGrid's submit and data services (the HTTPS services of the PLGrid
 * infrastructure, which cannot be reached here). It answers, on 127.0.0.1, the calls the client
 * makes: /api/userproxy issues a user proxy to a known login with its password and certificate
 * password; /api/process runs the command with sh in the folder that stands for
 * /people/<login>; /upload/people/... stores a multipart upload; /download/people/... sends a
 * file. A proxy is a PEM text naming the login it was issued to.
 * Usage: PLGridService <people folder> <port, 0 for any> <login:password:certificatePassword>...
 */
package stubs.plgrid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PLGridService {

	private static final String PEOPLE = "/people/";
	private static final String BEGIN = "-----BEGIN CERTIFICATE-----\n";
	private static final String END = "\n-----END CERTIFICATE-----\n";

	private final File people;
	private final HttpServer server;
	/** login -> { password, certificate password } */
	private final Map<String, String[]> users = new HashMap<String, String[]>();

	public PLGridService(File people, int port) throws IOException {
		this.people = people.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/api/userproxy", this::userProxy);
		server.createContext("/api/process", this::process);
		server.createContext("/upload" + PEOPLE, this::upload);
		server.createContext("/download" + PEOPLE, this::download);
		server.start();
	}

	public void addUser(String login, String password, String certificatePassword) {
		users.put(login, new String[] { password, certificatePassword });
		new File(people, login).mkdirs();
	}

	/** The address both services answer on. */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void userProxy(HttpExchange exchange) throws IOException {
		String login = exchange.getRequestHeaders().getFirst("USER-LOGIN");
		String[] secrets = login == null ? null : users.get(login);
		if (secrets == null || !secrets[0].equals(decode(exchange.getRequestHeaders().getFirst("USER-PASSWORD")))
				|| !secrets[1].equals(decode(exchange.getRequestHeaders().getFirst("PRIVATE-KEY-PASSWORD")))) {
			json(exchange, 401, new JSONObject().put("status", "ERROR").put("error_message", "Wrong login or password"));
			return;
		}
		String proxy = BEGIN + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)) + END;
		send(exchange, 200, "text/plain; charset=UTF-8", proxy.getBytes(StandardCharsets.UTF_8));
	}

	private void process(HttpExchange exchange) throws IOException {
		String login = login(exchange.getRequestHeaders().getFirst("PROXY"));
		if (login == null) {
			json(exchange, 403, new JSONObject().put("status", "ERROR").put("error_message", "No valid proxy"));
			return;
		}
		JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String command = request.getString("command").replace(PEOPLE, people.getPath() + "/");
		File home = new File(people, login);
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).directory(home);
		builder.environment().put("HOME", home.getPath());
		Process process = builder.start();
		process.getOutputStream().close();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		Thread errors = new Thread(() -> copy(process.getErrorStream(), error));
		errors.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			int exit = process.waitFor();
			errors.join();
			json(exchange, 200, new JSONObject().put("status", "OK").put("exit_code", exit).put("standard_output", output)
					.put("error_output", error.toString(StandardCharsets.UTF_8)));
		} catch (InterruptedException e) {
			json(exchange, 500, new JSONObject().put("status", "ERROR").put("error_message", "interrupted"));
		}
	}

	private void upload(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/upload".length());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!path.startsWith(PEOPLE + login(exchange.getRequestHeaders().getFirst("PROXY")) + "/") || type == null || !type.contains("boundary=")) {
			json(exchange, 403, new JSONObject().put("status", "ERROR").put("error_message", "Not allowed"));
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		int nameStart = text.indexOf("filename=\"", part) + "filename=\"".length();
		String name = text.substring(nameStart, text.indexOf('"', nameStart));
		int dataStart = text.indexOf("\r\n\r\n", part) + 4;
		int dataEnd = text.indexOf("\r\n" + boundary, dataStart);
		File dir = new File(people, path.substring(PEOPLE.length()));
		dir.mkdirs();
		Files.write(new File(dir, new File(name).getName()).toPath(), java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
		json(exchange, 200, new JSONObject().put("status", "OK"));
	}

	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/download".length());
		File file = new File(people, path.substring(PEOPLE.length()));
		if (!path.startsWith(PEOPLE + login(exchange.getRequestHeaders().getFirst("PROXY")) + "/") || !file.isFile()) {
			json(exchange, 404, new JSONObject().put("status", "ERROR").put("error_message", "No such file"));
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** The login a proxy was issued to, or null. */
	private String login(String proxyHeader) {
		try {
			String pem = decode(proxyHeader);
			String login = new String(Base64.getDecoder().decode(pem.substring(BEGIN.length(), pem.indexOf(END.trim()) - 1).trim()), StandardCharsets.UTF_8);
			return users.containsKey(login) ? login : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String decode(String base64) {
		return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			// the process ended
		}
	}

	public static void main(String[] args) throws IOException {
		PLGridService service = new PLGridService(new File(args[0]), Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++) {
			String[] user = args[i].split(":", 3);
			service.addUser(user[0], user[1], user[2]);
		}
		System.out.println("PLGrid stand-in at " + service.getURL());
	}
}

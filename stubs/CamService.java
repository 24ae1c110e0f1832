/*
 * Stand-in for the two outside servers that IPCam talks to; not the real ones. It answers, on one
 * loopback port:
 * - the camera service at /mobile/mobileservice.asp (process=login, insertcam, updatecam, deletecam),
 *   written from the MIDlet's callers and answering as they read it;
 * - the IP cameras at the snapshot URLs that the accounts store: a PNG drawn when asked, behind
 *   HTTP Basic auth where the camera has a username.
 * The accounts, their cameras and the stand-in cameras come from a plain text file (stubs/cams.txt);
 * changes live in memory while it runs. Billing stands in as unpaid: no account is paid unless code
 * among the tests marks it so.
 * The MIDlet reaches it through its JVM's proxy setting, so every http:// URL it opens comes here:
 *   java stubs/CamService.java 8080 stubs/cams.txt
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 ... org.microemu.app.Main target/ipcam.jar
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CamService {

	public static final class Account {
		String name, password;
		boolean confirmed, enabled;
		int trialDays;
		public boolean paid;
	}

	static final class Cam {
		int id;
		String owner, name, url, model, username, password;
		List<String> viewers;
	}

	static final class Device {
		String username, password, name;
		int frames;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final List<Cam> cams = new ArrayList<>();
	private final Map<String, Device> devices = new HashMap<>();
	private HttpServer server;

	/** Reads the data file: lines "account|…", "cam|…" and "device|…", as its comments tell. */
	public CamService(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("account")) {
				Account a = new Account();
				a.name = f[1];
				a.password = f[2];
				a.confirmed = f[3].equals("1");
				a.enabled = f[4].equals("1");
				a.trialDays = Integer.parseInt(f[5]);
				accounts.put(a.name, a);
			} else if (f[0].equals("cam")) {
				Cam c = new Cam();
				c.id = Integer.parseInt(f[1]);
				c.owner = f[2];
				c.viewers = Arrays.asList(f[3].split(","));
				set(c, f[4], f[5], f[6], f[7], f[8]);
				cams.add(c);
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.username = f[2];
				d.password = f[3];
				d.name = f[4];
				devices.put(f[1], d);
			}
		}
	}

	/** Listens on the loopback port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public Account account(String name) {
		return accounts.get(name);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Device device = devices.get(uri.toString());
		if (device != null) {
			snapshot(exchange, device);
		} else if (uri.getPath().equals("/mobile/mobileservice.asp")) {
			String answer = answer(uri.getRawQuery());
			reply(exchange, answer == null ? 400 : 200, "text/plain", (answer == null ? "Bad request" : answer).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The service's answer to a query as HttpClient.fetchText sends it, or null for a request it can't serve. */
	private String answer(String query) {
		Map<String, String> p = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String process = String.valueOf(p.get("process"));
		if (!Arrays.asList("login", "insertcam", "updatecam", "deletecam").contains(process))
			return null;
		Account a = accounts.get(p.get("username"));
		if (a == null || !a.password.equals(p.get("password")))
			return "logFAIL";
		if (!a.confirmed)
			return "confFAIL";
		if (!a.enabled)
			return "authFAIL";
		if (process.equals("login"))
			return a.paid ? "logOK" + cams(a) : a.trialDays > 0 ? "ExpOK" + a.trialDays + cams(a) : "expireFAIL" + cams(a);
		if (!a.paid && a.trialDays <= 0)
			return "expireFAIL";
		Cam cam = null;
		for (Cam c : cams)
			if (String.valueOf(c.id).equals(p.get("camID")) && c.owner.equals(a.name))
				cam = c;
		if (process.equals("deletecam")) {
			if (cam == null)
				return null;
			cams.remove(cam);
			return "deleteOK" + cams(a);
		}
		for (Cam c : cams)
			if (c != cam && c.url.equals(p.get("cam_url")))
				return "urlEXISTS";
		if (process.equals("insertcam")) {
			cam = new Cam();
			for (Cam c : cams)
				cam.id = Math.max(cam.id, c.id);
			cam.id++;
			cam.owner = a.name;
			cam.viewers = new ArrayList<>();
			cams.add(cam);
		} else if (cam == null) {
			return null;
		}
		set(cam, p.get("cam_name"), p.get("cam_url"), p.get("cam_model"), p.get("cam_username"), p.get("cam_password"));
		return (process.equals("insertcam") ? "insertOK" : "updateOK") + cams(a);
	}

	private static void set(Cam c, String name, String url, String model, String username, String password) {
		c.name = name;
		c.url = url;
		c.model = model;
		c.username = username;
		c.password = password;
	}

	/** The account's cameras as AppState.parseCameras reads them: auth 1 for its own, 0 for those it may only see. */
	private String cams(Account a) {
		StringBuilder b = new StringBuilder("<cams>");
		for (Cam c : cams) {
			if (!c.owner.equals(a.name) && !c.viewers.contains(a.name))
				continue;
			b.append("<cam><id>").append(c.id).append("</id><name>").append(c.name).append("</name><url>").append(c.url)
					.append("</url><model>").append(c.model).append("</model><username>").append(c.username)
					.append("</username><password>").append(c.password).append("</password><auth>")
					.append(c.owner.equals(a.name) ? 1 : 0).append("</auth></cam>");
		}
		return b.append("</cams>").toString();
	}

	/** A stand-in IP camera: its name and a frame count, drawn anew for each request. */
	private void snapshot(HttpExchange exchange, Device d) throws IOException {
		String credentials = "Basic " + Base64.getEncoder().encodeToString((d.username + ":" + d.password).getBytes(StandardCharsets.UTF_8));
		if (!d.username.isEmpty() && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x30507f));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.drawString(d.name, 10, 50);
		g.drawString("frame " + ++d.frames, 10, 80);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		reply(exchange, 200, "image/png", png.toByteArray());
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** java stubs/CamService.java [port] [data file] */
	public static void main(String[] args) throws IOException {
		CamService service = new CamService(Paths.get(args.length > 1 ? args[1] : "stubs/cams.txt"));
		int port = service.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Camera service and IP camera stand-ins on 127.0.0.1:" + port);
	}
}

// Local stand-in for the web servers the program talks to (models.example, www.api-server.example,
// api-server.example and the BuildApp-API host); it is not part of the app. It listens on
// 127.0.0.1:80, where the host names reach it through stubs/hosts (-Djdk.net.hosts.file) and the
// fixed-IP URLs through -Dmyroom.server.host=127.0.0.1, routes by path alone, and keeps its data
// as plain files in the data folder it is given. The texture catalogue and the viewer's share
// image ship in stubs/server.
//
//   java -cp <classes> com.prisalor.stubs.server.LocalServer <data folder> [<files folder>]
//   LocalServer s = new LocalServer(dataDir); s.start(); ... s.stop();   (in-process, from tests)
package com.prisalor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LocalServer {

	public static final int PORT = 80;

	private final File dataDir;
	private final File filesDir;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "server-data");
		File files = new File(args.length > 1 ? args[1] : "stubs/server");
		new LocalServer(data, files).start();
		System.out.println("LocalServer on http://127.0.0.1:" + PORT + ", data in "
				+ data.getAbsolutePath());
	}

	/** Serves the shipped files from stubs/server under the working directory. */
	public LocalServer(File dataDir) {
		this(dataDir, new File("stubs/server"));
	}

	public LocalServer(File dataDir, File filesDir) {
		this.dataDir = dataDir;
		this.filesDir = filesDir;
	}

	public synchronized void start() throws IOException {
		if (server != null)
			return;
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = ex.getRequestMethod().equals("POST");
		if (post && path.equals("/api/index.php"))
			modelsApi(ex, new FormData(body(ex)));
		else if (post && path.equals("/5il/api.php"))
			textureApi(ex, new FormData(body(ex)));
		else if (post && path.equals("/BuildApp-API/index.php"))
			buildAppApi(ex, new FormData(body(ex)));
		else if (post)
			send(ex, 404, "text/plain", "no such page");
		else if (path.equals("/viewer/index.htm"))
			viewer(ex);
		else if (path.startsWith("/viewer/"))
			sendFile(ex, new File(filesDir, "viewer"), path.substring("/viewer/".length()));
		else if (path.startsWith("/api/"))
			sendFile(ex, new File(dataDir, "api"), path.substring("/api/".length()));
		else if (path.startsWith("/5il/textures/"))
			sendFile(ex, new File(filesDir, "textures"), path.substring("/5il/textures/".length()));
		else if (path.startsWith("/5il/models/"))
			sendFile(ex, new File(dataDir, "5il/models"), path.substring("/5il/models/".length()));
		else if (path.startsWith("/BuildApp-API/models/"))
			sendFile(ex, new File(dataDir, "BuildApp-API/models"),
					path.substring("/BuildApp-API/models/".length()));
		else
			send(ex, 404, "text/plain", "no such page");
	}

	// ---- models.example/api/index.php: field "request" holds a JSON object with "action" ----

	private void modelsApi(HttpExchange ex, FormData form) throws IOException {
		String reply = "{\"result\":false}";
		try {
			Map<String, String> request = Json.parseObject(form.text("request"));
			String action = request.get("action");
			if ("auth".equals(action)) {
				File user = facebookUser(request.get("facebook_id"));
				boolean known = user != null && user.exists() && request.get("email") != null
						&& request.get("email").equals(load(user).getProperty("email"));
				reply = "{\"result\":" + known + "}";
			} else if ("registration".equals(action)) {
				File user = facebookUser(request.get("facebook_id"));
				if (user != null && !isEmpty(request.get("email"))) {
					Properties p = new Properties();
					p.setProperty("email", request.get("email"));
					if (request.get("name") != null)
						p.setProperty("name", request.get("name"));
					if (request.get("type") != null)
						p.setProperty("type", request.get("type"));
					store(user, p);
					reply = "{\"result\":true}";
				}
			} else if ("sendModel".equals(action)) {
				String user = safeName(request.get("user_id"));
				String name = safeName(request.get("file_name"));
				FormData.Part file = form.file("file");
				if (user != null && name != null && file != null) {
					String path = "models/" + user + "/" + name;
					File zip = new File(dataDir, "api/" + path + ".zip");
					File dir = new File(dataDir, "api/" + path);
					zip.getParentFile().mkdirs();
					Files.write(zip.toPath(), file.data);
					deleteRecursive(dir);
					unzip(zip, dir);
					Properties p = new Properties();
					if (request.get("name") != null)
						p.setProperty("name", request.get("name"));
					store(new File(dataDir, "api-sharers/" + path + ".properties"), p);
					reply = "{\"url\":" + Json.quote(path) + "}";
				}
			}
		} catch (IOException e) {
			log(e);
		} catch (RuntimeException e) {
			log(e);
		}
		sendLine(ex, reply);
	}

	private File facebookUser(String facebookId) {
		String id = safeName(facebookId);
		return id == null ? null : new File(dataDir, "facebook-users/" + id + ".properties");
	}

	/** /viewer/index.htm?dir=/api/<path>: a page with the shared project's files. */
	private void viewer(HttpExchange ex) throws IOException {
		String dir = query(ex.getRequestURI(), "dir");
		File apiDir = new File(dataDir, "api");
		File model = dir == null || !dir.startsWith("/api/") ? null
				: inside(apiDir, dir.substring("/api/".length()));
		if (model == null || !model.isDirectory()) {
			send(ex, 404, "text/html; charset=utf-8", "<html><body>No such model</body></html>");
			return;
		}
		String rel = dir.substring("/api/".length()).replaceAll("/+$", "");
		Properties sharer = load(new File(dataDir, "api-sharers/" + rel + ".properties"));
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(html(model.getName())).append("</title></head><body>\n<h1>")
				.append(html(model.getName())).append("</h1>\n");
		if (sharer.getProperty("name") != null)
			html.append("<p>Shared by ").append(html(sharer.getProperty("name"))).append("</p>\n");
		html.append("<ul>\n");
		List<String> files = new ArrayList<String>();
		listFiles(model, "", files);
		for (String f : files) {
			String href = "/api/" + urlPath(rel + "/" + f);
			html.append("<li><a href=\"").append(href).append("\">").append(html(f)).append("</a>");
			if (f.endsWith(".png") || f.endsWith(".jpg"))
				html.append("<br><img src=\"").append(href).append("\" alt=\"\">");
			html.append("</li>\n");
		}
		html.append("</ul>\n<p><a href=\"/api/").append(urlPath(rel)).append(".zip\">Download</a></p>\n")
				.append("</body></html>\n");
		send(ex, 200, "text/html; charset=utf-8", html.toString());
	}

	// ---- www.api-server.example/5il/api.php: form fields, "action" names the call ----

	private void textureApi(HttpExchange ex, FormData form) throws IOException {
		String reply;
		try {
			String action = form.text("action");
			String imei = safeName(form.text("imei"));
			File device = imei == null ? null : new File(dataDir, "5il/devices/" + imei + ".properties");
			if ("isexist".equals(action)) {
				reply = yesNo(device != null && device.exists(), "unknown device");
			} else if ("signup".equals(action)) {
				String email = form.text("email");
				if (device == null || email == null || !email.contains("@")) {
					reply = yesNo(false, "a valid email is needed");
				} else {
					Properties p = new Properties();
					p.setProperty("email", email.trim());
					store(device, p);
					reply = yesNo(true, null);
				}
			} else if ("sendmodel".equals(action)) {
				reply = sendModelTo(form, device);
			} else if ("loadmodels".equals(action)) {
				reply = modelsFor(ex, device);
			} else if ("deletepermission".equals(action)) {
				String id = safeName(form.text("permission_id"));
				File permission = id == null ? null : new File(dataDir, "5il/permissions/" + id + ".properties");
				boolean mine = permission != null && permission.exists() && device != null
						&& device.exists() && load(permission).getProperty("email")
								.equalsIgnoreCase(load(device).getProperty("email"));
				reply = yesNo(mine && permission.delete(), "no such permission");
			} else if ("get_textures_by_category".equals(action)) {
				reply = textures(ex, form.text("category_id"));
			} else if ("use_notify".equals(action)) {
				String type = form.text("type");
				String key = "textures".equals(type) ? "textures_" + form.text("id") : type;
				if (key == null) {
					reply = yesNo(false, "type is missing");
				} else {
					File counts = new File(dataDir, "5il/use-counts.properties");
					Properties p = load(counts);
					p.setProperty(key, Integer.toString(Integer.parseInt(p.getProperty(key, "0")) + 1));
					store(counts, p);
					reply = yesNo(true, null);
				}
			} else {
				reply = yesNo(false, "unknown action");
			}
		} catch (IOException e) {
			log(e);
			reply = yesNo(false, e.toString());
		} catch (RuntimeException e) {
			log(e);
			reply = yesNo(false, e.toString());
		}
		sendLine(ex, reply);
	}

	/** sendmodel: keeps the zip and gives the recipient (email) permission to load it. */
	private String sendModelTo(FormData form, File device) throws IOException {
		String email = form.text("email");
		String name = form.text("modelname");
		FormData.Part file = form.file("file_post");
		if (device == null || email == null || !email.contains("@") || isEmpty(name) || file == null)
			return yesNo(false, "imei, email, modelname and file_post are needed");
		String owner = device.exists() ? load(device).getProperty("email") : device.getName().replace(".properties", "");
		int model = nextId();
		File zip = new File(dataDir, "5il/models/" + model + ".zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), file.data);
		Properties info = new Properties();
		info.setProperty("name", name);
		info.setProperty("owner", owner);
		store(new File(dataDir, "5il/model-info/" + model + ".properties"), info);
		Properties permission = new Properties();
		permission.setProperty("model", Integer.toString(model));
		permission.setProperty("email", email.trim());
		store(new File(dataDir, "5il/permissions/" + nextId() + ".properties"), permission);
		return yesNo(true, null);
	}

	/** loadmodels: a bare JSON array of the models this device's user may load. */
	private String modelsFor(HttpExchange ex, File device) throws IOException {
		String email = device != null && device.exists() ? load(device).getProperty("email") : null;
		Map<Integer, Properties> permissions = new TreeMap<Integer, Properties>();
		File[] files = new File(dataDir, "5il/permissions").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			permissions.put(Integer.valueOf(files[i].getName().replace(".properties", "")), load(files[i]));
		StringBuilder array = new StringBuilder("[");
		for (Map.Entry<Integer, Properties> e : permissions.entrySet()) {
			if (email == null || !email.equalsIgnoreCase(e.getValue().getProperty("email")))
				continue;
			String model = e.getValue().getProperty("model");
			Properties info = load(new File(dataDir, "5il/model-info/" + model + ".properties"));
			if (array.length() > 1)
				array.append(',');
			array.append("{\"project_name\":").append(Json.quote(info.getProperty("name")))
					.append(",\"owner\":").append(Json.quote(info.getProperty("owner")))
					.append(",\"url\":").append(Json.quote("http://" + host(ex) + "/5il/models/" + model + ".zip"))
					.append(",\"permission_id\":").append(Json.quote(e.getKey().toString())).append('}');
		}
		return array.append(']').toString();
	}

	/**
	 * get_textures_by_category: the catalogue's textures of one category, read from
	 * textures/index.txt (lines "id TAB category_id TAB file TAB name TAB description").
	 */
	private String textures(HttpExchange ex, String categoryId) throws IOException {
		int category;
		try {
			category = Integer.parseInt(categoryId);
		} catch (NumberFormatException e) {
			return yesNo(false, "category_id is not a number");
		}
		StringBuilder array = new StringBuilder("[");
		List<String> lines = Files.readAllLines(new File(filesDir, "textures/index.txt").toPath(),
				StandardCharsets.UTF_8);
		for (String line : lines) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5 || Integer.parseInt(f[1]) != category)
				continue;
			if (array.length() > 1)
				array.append(',');
			array.append("{\"id\":").append(Integer.parseInt(f[0]))
					.append(",\"name\":").append(Json.quote(f[3]))
					.append(",\"description\":").append(Json.quote(f[4]))
					.append(",\"url\":").append(Json.quote("http://" + host(ex) + "/5il/textures/" + f[2]))
					.append('}');
		}
		return "{\"response\":\"yes\",\"array\":" + array.append(']') + "}";
	}

	private int nextId() throws IOException {
		File ids = new File(dataDir, "5il/ids.properties");
		Properties p = load(ids);
		int id = Integer.parseInt(p.getProperty("next", "1"));
		p.setProperty("next", Integer.toString(id + 1));
		store(ids, p);
		return id;
	}

	private static String yesNo(boolean yes, String msg) {
		return yes ? "{\"response\":\"yes\"}" : "{\"response\":\"no\",\"msg\":" + Json.quote(msg) + "}";
	}

	// ---- BuildApp-API/index.php (reached through myroom.server.host): logout, upload_models ----

	private void buildAppApi(HttpExchange ex, FormData form) throws IOException {
		String reply = "{\"response\":\"no\"}";
		try {
			String action = form.text("action");
			if ("logout".equals(action)) {
				// the request names no user: there is no session to end here
				reply = "{\"response\":\"yes\"}";
			} else if ("upload_models".equals(action)) {
				String user = safeName(form.text("facebook_id"));
				String name = safeName(form.text("model_name"));
				FormData.Part file = form.file("zipped_model");
				if (user != null && name != null && file != null) {
					File zip = new File(dataDir, "BuildApp-API/models/" + user + "/" + name + ".zip");
					zip.getParentFile().mkdirs();
					Files.write(zip.toPath(), file.data);
					reply = "{\"response\":" + Json.quote("http://" + host(ex) + "/BuildApp-API/models/"
							+ urlPath(user + "/" + name + ".zip")) + "}";
				}
			}
		} catch (IOException e) {
			log(e);
		} catch (RuntimeException e) {
			log(e);
		}
		sendLine(ex, reply);
	}

	// ---- helpers ----

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The reply of an API call: one JSON line. */
	private static void sendLine(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json + "\n");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Always with Content-Length: the app's downloads need it. */
	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void sendFile(HttpExchange ex, File base, String relative) throws IOException {
		File f = inside(base, relative);
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "no such file");
			return;
		}
		String n = f.getName().toLowerCase();
		String type = n.endsWith(".png") ? "image/png"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".zip") ? "application/zip"
				: n.endsWith(".plist") || n.endsWith(".xml") ? "application/xml"
				: n.endsWith(".htm") || n.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	/** The file at relative under base, or null when it would lie outside base. */
	private static File inside(File base, String relative) throws IOException {
		String root = base.getCanonicalPath();
		File f = new File(base, relative).getCanonicalFile();
		return f.getPath().equals(root) || f.getPath().startsWith(root + File.separator) ? f : null;
	}

	private static void unzip(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				File f = inside(dir, e.getName());
				if (f == null)
					throw new IOException("zip entry outside the model: " + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			in.close();
		}
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteRecursive(children[i]);
		f.delete();
	}

	private static void listFiles(File dir, String prefix, List<String> out) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		java.util.Arrays.sort(children);
		for (File c : children) {
			if (c.isDirectory())
				listFiles(c, prefix + c.getName() + "/", out);
			else
				out.add(prefix + c.getName());
		}
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		}
		return p;
	}

	private static void store(File f, Properties p) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		} finally {
			out.close();
		}
	}

	/**
	 * A name that is safe as one file name: letters, digits, '_', '-' and '.' kept, anything
	 * else becomes '_', and it never starts with '.'. Null for a missing or empty name.
	 */
	private static String safeName(String s) {
		if (isEmpty(s))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || (c == '.' && i > 0) ? c : '_');
		}
		return sb.toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "127.0.0.1" : host;
	}

	private static String query(URI uri, String name) throws IOException {
		String q = uri.getRawQuery();
		if (q == null)
			return null;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	private static String urlPath(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String segment : path.split("/")) {
			if (sb.length() > 0)
				sb.append('/');
			sb.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void log(Exception e) {
		System.err.println("LocalServer: " + e);
	}
}

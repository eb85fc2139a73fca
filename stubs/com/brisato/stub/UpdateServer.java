package com.brisato.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the update server, for runs and tests on this machine. It answers the app's
 * check-update request (POST Brisato/app/CheckUpdateAction with lang, ver and support) for one
 * apk file and a version number that its caller gives, and serves that file (GET
 * Brisato/nibiruweb/BrisatoApkDownloadAction), honouring a Range header. Every other path
 * answers 404. It binds 127.0.0.1 only.
 */
public class UpdateServer {
	public static final String CHECK_PATH = "/Brisato/app/CheckUpdateAction";
	public static final String DOWNLOAD_PATH = "/Brisato/nibiruweb/BrisatoApkDownloadAction";

	private final HttpServer server;
	private final File apk;
	private final int version;

	/**
	 * @param port the port to bind, 0 for any free one
	 * @param apk the file to serve
	 * @param version the version on offer: a check with a lower ver gets it
	 */
	public UpdateServer(int port, File apk, int version) throws IOException {
		this.apk = apk;
		this.version = version;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base url to give UrlsService.setDomain, ending in "/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(CHECK_PATH) && ex.getRequestMethod().equals("POST")) {
				checkUpdate(ex);
			} else if (path.equals(DOWNLOAD_PATH) && ex.getRequestMethod().equals("GET")) {
				download(ex);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// the client went away before the answer ended
		} finally {
			ex.close();
		}
	}

	private void checkUpdate(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int ver;
		try {
			ver = Integer.parseInt(form.get("ver"));
		} catch (NumberFormatException e) {
			ex.sendResponseHeaders(400, -1);
			return;
		}
		String body;
		if (ver < version) {
			body = "{\"infoObj\": {\"version_description\": \"version " + version + "\", \"version_num\": " + version
					+ ", \"forceUpdate\": 0, \"version_name\": \"" + apk.getName() + "\", \"md5filename\": \""
					+ md5(apk) + "\"}}";
		} else {
			body = "{\"infoObj\": null}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private void download(HttpExchange ex) throws IOException {
		long length = apk.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			start = Long.parseLong(ends[0].trim());
			if (ends.length > 1 && !ends[1].trim().isEmpty()) {
				end = Math.min(end, Long.parseLong(ends[1].trim()));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(apk, "r")) {
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[64 * 1024];
			long left = end - start + 1;
			while (left > 0) {
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (len < 0) {
					break;
				}
				out.write(buffer, 0, len);
				left -= len;
			}
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The file's MD5 as lowercase hex. */
	public static String md5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try (InputStream in = Files.newInputStream(file.toPath())) {
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) > 0) {
					digest.update(buffer, 0, len);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}

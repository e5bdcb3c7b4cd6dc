/*
 * Stand-in for the panorama catalogue server that the server browser reads (LiveWallpaperSettings
 * .defaultUrl), which can't be had here. It serves a folder of panoramas as that server's
 * catalogue, from the files in it:
 * - a request whose query holds "xml" answers the catalogue of the folder that its path names (the
 *   default URL's path, /equirectangular/panoPlanet.php, names the top folder): the folder's images
 *   in an <equirectangular> list, then its sub-folders in a <pangeavr> list, each linking to its
 *   own catalogue; a sub-folder's catalogue lists its images as a <portfolio> of <panorama>s;
 * - any other path answers that file's bytes.
 * The catalogue names the files at this server's own loopback address and port. The app's fixed
 * host reaches it through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/server/PanoPlanetServer.java FOLDER PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PanoPlanetServer {
	static final String CATALOGUE = "/equirectangular/panoPlanet.php";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + CATALOGUE + "?xml");
	}

	/** Starts serving folder on the loopback address; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(folder, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(File top, HttpExchange exchange) throws IOException {
		// Through a proxy the request names an absolute URI: only its path and query count.
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
		File target = path.equals(CATALOGUE) ? top : new File(top, path);
		byte[] body;
		String type;
		if (uri.getQuery() != null && uri.getQuery().contains("xml") && target.isDirectory()) {
			boolean isTop = target.equals(top);
			String rel = isTop ? "/" : path.endsWith("/") ? path : path + "/";
			body = catalogue(target, rel, base, isTop).getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		} else if (target.isFile()) {
			body = Files.readAllBytes(target.toPath());
			type = "application/octet-stream";
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String catalogue(File folder, String rel, String base, boolean top) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if (!top) {
			xml.append("<portfolio>\n");
			for (File image : images(folder)) {
				String url = escape(base + rel + image.getName());
				xml.append("<panorama><title>").append(escape(image.getName())).append("</title><link>")
						.append(url).append("</link><thumb>").append(url).append("</thumb></panorama>\n");
			}
			return xml.append("</portfolio>\n").toString();
		}
		xml.append("<catalogue>\n<equirectangular>\n");
		for (File image : images(folder)) {
			String url = escape(base + rel + image.getName());
			// An explicit end tag: the app counts the end of a self-closing <image/> as a second image.
			xml.append("<image name=\"").append(escape(image.getName())).append("\" path=\"").append(url)
					.append("\" thumb=\"").append(url).append("\" preview=\"").append(url).append("\"></image>\n");
		}
		xml.append("</equirectangular>\n<pangeavr>\n");
		for (File sub : sorted(folder)) {
			if (!sub.isDirectory() || sub.getName().startsWith("."))
				continue;
			xml.append("<portfolio><name>").append(escape(sub.getName())).append("</name><link>")
					.append(escape(base + rel + sub.getName() + "/?xml")).append("</link>");
			List<File> images = images(sub);
			if (!images.isEmpty())
				xml.append("<thumb>").append(escape(base + rel + sub.getName() + "/" + images.get(0).getName())).append("</thumb>");
			xml.append("</portfolio>\n");
		}
		return xml.append("</pangeavr>\n</catalogue>\n").toString();
	}

	private static List<File> images(File folder) {
		List<File> images = new ArrayList<>();
		for (File file : sorted(folder))
			if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(png|jpg|jpeg)"))
				images.add(file);
		return images;
	}

	private static List<File> sorted(File folder) {
		File[] files = folder.listFiles();
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		list.sort(null);
		return list;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

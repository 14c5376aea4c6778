/*
 * Stand-in for the app's servers (the App API host, the page host's pay orders and the static host): one
 * small HTTP server on loopback that the app reaches as its HTTP proxy, so the host names in the code stay
 * as written; start() points http.proxyHost/http.proxyPort at it. HTTPS goes through a CONNECT tunnel
 * (https.proxyHost/https.proxyPort) to the same handler behind TLS, with a self-signed certificate for the
 * hosts that the JDK's keytool makes and that start() has the JVM trust, as a device trusts one installed on
 * it. It answers from what it was sent and from
 * its own data: the installs, launches and push ids it recorded, the release and the notices it was given,
 * orders made from the query and signed with its own key, and the files (APK, icons) it holds.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
	public static final String APP_HOST = "www.company.example";
	public static final String PAY_HOST = "app.example";
	public static final String STATIC_HOST = "static.company.example";
	private static final String APP_PATH = "/app/andriod/";
	private static final String WX_APPID = "wx0000000000000000";
	private static final String WX_PARTNER = "1900000000";
	private static final String ALIPAY_PARTNER = "2088000000000000";

	/** Every URL the server was asked for, as the app sent it. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final HttpsServer httpsServer;
	private final ServerSocket tunnel;
	private static SSLContext tls;
	private final byte[] signKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Set<String> installed = new HashSet<String>();
	private final Map<String, Integer> launches = new HashMap<String, Integer>();
	private final Map<String, String> regids = new HashMap<String, String>();
	private final Map<String, Deque<Map<String, Object>>> notices = new HashMap<String, Deque<Map<String, Object>>>();
	private Map<String, Object> release;

	private BackendServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		httpsServer.createContext("/", this::handle);
		httpsServer.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::acceptTunnels, "backend-tunnel");
		accept.setDaemon(true);
		accept.start();
	}

	/** The TLS context of the hosts' self-signed certificate, made once with the JDK's keytool. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls == null) {
			File store = new File(System.getProperty("java.io.tmpdir"), "backend-" + UUID.randomUUID() + ".p12");
			char[] pass = "backend".toCharArray();
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
						"CN=" + APP_HOST, "-ext", "SAN=dns:" + APP_HOST + ",dns:" + STATIC_HOST, "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", "backend", "-keypass", "backend").inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, pass);
				}
				KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				km.init(keys, pass);
				TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
				tm.init(keys);
				tls = SSLContext.getInstance("TLS", "SunJSSE");
				tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			} finally {
				store.delete();
			}
		}
		return tls;
	}

	/** The proxy's side of CONNECT: reads the request to its blank line, answers 200 and pipes to the HTTPS server. */
	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				int tail = 0;
				while (tail != 0x0d0a0d0a) {
					int b = in.read();
					if (b < 0) {
						throw new IOException("request ended");
					}
					tail = (tail << 8) | b;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket target = new Socket("127.0.0.1", httpsServer.getAddress().getPort());
				pipe(client, target);
				pipe(target, client);
			} catch (IOException e) {
				// the tunnel closed, or a client left before its request ended
			}
		}
	}

	private static void pipe(final Socket from, final Socket to) {
		Thread copy = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// one side closed
			}
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// already closed
			}
		}, "backend-pipe");
		copy.setDaemon(true);
		copy.start();
	}

	/** Starts a server and makes it the JVM's HTTP and HTTPS proxy, its certificate trusted. */
	public static BackendServer start() throws IOException {
		BackendServer backend = new BackendServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(backend.tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		return backend;
	}

	public void stop() throws IOException {
		server.stop(0);
		httpsServer.stop(0);
		tunnel.close();
	}

	/** Publishes a release: the update API offers it and the static host serves its APK. */
	public synchronized void release(String verName, String content) {
		String apkname = "tongcheng-" + verName + ".apk";
		StringBuilder apk = new StringBuilder();
		while (apk.length() < 64 * 1024) {
			apk.append("APK ").append(verName).append('\n');
		}
		files.put("/" + apkname, apk.toString().getBytes(StandardCharsets.UTF_8));
		release = new LinkedHashMap<String, Object>();
		release.put("err", 0);
		release.put("appname", "tongcheng");
		release.put("apkname", apkname);
		release.put("verName", verName);
		release.put("level", 1);
		release.put("content", content);
	}

	/** Queues a notice for a token; with an icon name the static host serves a size x size PNG for it. */
	public synchronized void addNotice(String token, String title, String content, String icon, int size)
			throws IOException {
		Map<String, Object> notice = new LinkedHashMap<String, Object>();
		notice.put("err", 0);
		notice.put("msg", "");
		notice.put("title", title);
		notice.put("content", content);
		notice.put("type", "message");
		notice.put("icon", "");
		if (icon != null) {
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					image.setRGB(x, y, 0x1976D2);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			files.put("/icons/" + icon + ".png", png.toByteArray());
			notice.put("icon", "http://" + STATIC_HOST + "/icons/" + icon + ".png");
		}
		Deque<Map<String, Object>> queue = notices.get(token);
		if (queue == null) {
			notices.put(token, queue = new ArrayDeque<Map<String, Object>>());
		}
		queue.add(notice);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		calls.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		String path = uri.getPath();
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		if (APP_HOST.equals(host) && path.startsWith(APP_PATH)) {
			Map<String, Object> reply = appApi(path.substring(APP_PATH.length()), query);
			body = reply == null ? null : json(reply).getBytes(StandardCharsets.UTF_8);
		} else if (PAY_HOST.equals(host) && path.equals("/pay/order")) {
			body = payOrder(query).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else if (STATIC_HOST.equals(host)) {
			body = files.get(path);
			type = path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	private synchronized Map<String, Object> appApi(String name, Map<String, String> query) {
		String device = query.get("device");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("err", 0);
		reply.put("device", device);
		if (name.equals("install")) {
			reply.put("msg", installed.add(device) ? "installed" : "already installed");
		} else if (name.equals("launch")) {
			Integer count = launches.get(device);
			launches.put(device, count = count == null ? 1 : count + 1);
			reply.put("launches", count);
		} else if (name.equals("regid")) {
			regids.put(device, query.get("regid"));
			reply.put("regid", query.get("regid"));
		} else if (name.equals("update")) {
			return release != null ? release : error("no release");
		} else if (name.equals("notice")) {
			Deque<Map<String, Object>> queue = notices.get(query.get("token"));
			return queue == null || queue.isEmpty() ? error("no notice") : queue.poll();
		} else {
			return null;
		}
		return reply;
	}

	private static Map<String, Object> error(String msg) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("err", 1);
		reply.put("msg", msg);
		return reply;
	}

	/** An order for the payment the page asked for, made from its query and signed. */
	private String payOrder(Map<String, String> query) {
		String order = query.get("order");
		if (order == null || order.isEmpty()) {
			return "<html><body>missing order</body></html>";
		}
		String fee = query.containsKey("fee") ? query.get("fee") : "0.01";
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		String payment = String.valueOf(query.get("payment"));
		if (payment.equals("aliapp")) {
			o.put("partner", ALIPAY_PARTNER);
			o.put("seller_id", ALIPAY_PARTNER);
			o.put("out_trade_no", order);
			o.put("subject", "order " + order);
			o.put("body", "order " + order);
			o.put("total_fee", fee);
			o.put("notify_url", "http://" + PAY_HOST + "/pay/notify");
			o.put("service", "mobile.securitypay.pay");
			o.put("payment_type", "1");
			o.put("_input_charset", "utf-8");
			o.put("it_b_pay", "30m");
		} else if (payment.equals("tongapp")) {
			o.put("appid", WX_APPID);
			o.put("partnerid", WX_PARTNER);
			o.put("prepayid", "wx" + Long.toHexString(System.nanoTime()) + order);
			o.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
			o.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			o.put("package", "Sign=WXPay");
		} else {
			o.put("MerchOrderId", order);
			o.put("Amount", fee);
			o.put("OrderTime", String.valueOf(System.currentTimeMillis() / 1000));
		}
		o.put("sign", sign(json(o)));
		if (payment.equals("aliapp")) {
			o.put("sign_type", "HMAC-SHA256");
		}
		return "<html><body>" + json(o) + "</body></html>";
	}

	private String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String json(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
			Object v = e.getValue();
			if (v instanceof Number) {
				sb.append(v);
			} else {
				sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return sb.append('}').toString();
	}
}

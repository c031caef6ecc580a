package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers billing.IGBKernel and ms.SMSAutoSender talk to (the IGB billing
 * service, its static/icon hosts, the carrier gateway and the SMS portal), on 127.0.0.1.
 * pointHosts() sets the "host.<name>" properties that app.browser.Utilities.host reads, so the
 * code's hosts resolve here. Answers are computed from the request; no order or SMS transaction
 * is ever paid unless the caller itself calls setPaid. A player's mail counts as identified once
 * the identify_mail page of one of its tsi has been opened.
 */
public class PaymentServer {
	public static final String[] HOSTS = { "api.payment.example", "static.payment.example",
			"icons.example", "sms-portal.example", "172.24.128.36:8080" };
	/** The stand-in's shop: item id -> price (rate id). */
	static final String[][] ITEMS = { { "001", "30" }, { "002", "50" } };

	private final HttpServer server;
	private final Set<String> paid = new HashSet<String>();
	/** Players (qmeacc) whose identify_mail page was opened, and the player of each tsi (the one HTTP thread keeps them). */
	private final Set<String> identified = new HashSet<String>();
	private final Map<String, String> players = new HashMap<String, String>();
	private int counter;

	private PaymentServer(HttpServer server) {
		this.server = server;
	}

	public static PaymentServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final PaymentServer stand = new PaymentServer(http);
		http.createContext("/", ex -> stand.handle(ex));
		http.start();
		return stand;
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points every host of the code at this server. */
	public void pointHosts() {
		for (String h : HOSTS) {
			System.setProperty("host." + h, address());
		}
	}

	/** Marks an order id (or an SMS portal gid) as paid. */
	public synchronized void setPaid(String id) {
		paid.add(id);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		if (path.endsWith(".png")) {
			body = png(path);
			type = "image/png";
		} else if (path.startsWith("/portal/")) {
			body = text(isPaid("gid" + q.get("gid")) ? "0" : "1");
		} else if (path.equals("/getRand")) {
			body = text("V" + next());
		} else if (path.startsWith("/igb/")) {
			String answer = api(q, base);
			type = answer.startsWith("<") ? "text/html; charset=UTF-8" : type;
			body = text(answer);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String api(Map<String, String> q, String base) {
		String m = String.valueOf(q.get("m"));
		String api = base + "/igb/?c=ver_5_1&m=";
		if (m.equals("getsns")) {
			String number = "0936" + String.format("%06d", Math.abs(String.valueOf(q.get("appid")).hashCode()) % 1000000);
			StringBuilder rates = new StringBuilder("{\"id\":\"0\",\"value\":\"sms://" + number + ",IGB\"}");
			// the store reads gitem 001 up to the array's length less one: the list opens with item 000 (rate 0)
			StringBuilder items = new StringBuilder("{\"id\":\"000\",\"value\":\"0\",\"cy\":\"TWD\",\"paytitle\":\"\"}");
			for (String[] item : ITEMS) {
				rates.append(",{\"id\":\"" + item[1] + "\",\"value\":\"sms://" + number + ",P" + item[1] + "\"}");
				items.append(",").append("{\"id\":\"" + item[0] + "\",\"value\":\"" + item[1]
						+ "\",\"cy\":\"TWD\",\"paytitle\":\"道具" + item[0] + "\"}");
			}
			return "{\"bool\":\"1\",\"rvalue\":[" + rates + "],\"gitem\":[" + items + "],\"ppkey\":\"APP-" + q.get("appid") + "\"}";
		}
		if (m.equals("sync_tsi")) {
			String tsi = q.get("tsi");
			if (tsi == null || tsi.length() == 0 || tsi.equals("null")) {
				tsi = "T" + next();
			}
			String acc = String.valueOf(q.get("qmeacc"));
			players.put(tsi, acc);
			String json = "{\"bool\":1,\"tsi\":\"" + tsi + "\",\"msisdn\":\"\",\"uid\":\"" + q.get("qmeuid") + "\",\"op\":\""
					+ q.get("carrier") + "\",\"qme_userid\":\"" + acc + "\",\"qme_name\":\"" + acc
					+ "\",\"qchest_sms\":\"\",\"qchest_msg\":\"\",\"qchest_userid\":\"\",\"promo\":\"\",\"return_msg\":\"OK\","
					+ "\"identified_msisdn\":\"0\",\"identified_mail\":\"" + (identified.contains(acc) ? "1" : "0") + "\"}";
			return "<html><body><script>clientAPP.setSyncTsiResult('" + json + "');</script></body></html>";
		}
		if (m.equals("identify_mail")) {
			identified.add(players.get(q.get("tsi")));
			return "<html><body>認證信已寄出</body></html>";
		}
		if (m.equals("query_smbody")) {
			String smbody = String.valueOf(q.get("smbody"));
			String item = smbody.substring(Math.max(0, smbody.length() - 3));
			String price = null;
			for (String[] it : ITEMS) {
				price = it[0].equals(item) ? it[1] : price;
			}
			if (price == null) {
				return "{\"bool\":\"0\"}";
			}
			int digits = 0;
			while (digits < smbody.length() && Character.isDigit(smbody.charAt(digits))) {
				digits++;
			}
			String sms = "\"snsno\":\"" + smbody.substring(0, digits) + "\",\"smbody\":\"" + smbody.substring(digits) + "\"";
			StringBuilder list = new StringBuilder();
			String[][] types = { { "sms", "簡訊付費" }, { "igb", "電信帳單" }, { "web", "網頁付費" }, { "paypal", "PayPal" } };
			for (String[] t : types) {
				list.append(list.length() == 0 ? "" : ",").append("{\"type\":\"" + t[0] + "\",\"title\":\"" + t[1]
						+ "\",\"price\":\"" + price + "\",\"currency\":\"TWD\",\"payicon\":\"" + base + "/icons/" + t[0]
						+ ".png\"," + sms + ",\"payid\":\"" + t[0] + item + "\",\"api\":\"" + api + "create_order&payid="
						+ t[0] + item + "&tsi=" + q.get("tsi") + "\",\"recipient\":\"shop@payment.example\",\"des\":\"道具"
						+ item + "\",\"merchant_name\":\"IGB\",\"USER\":\"\",\"PWD\":\"\",\"SIGNATURE\":\"\",\"tax\":\"0\",\"shipping\":\"0\"}");
			}
			return "{\"bool\":\"1\",\"billing_item\":[" + list + "],\"tsi\":\"" + q.get("tsi") + "\"}";
		}
		if (m.equals("create_order")) {
			int n = next();
			return "{\"bool\":\"1\",\"step\":[{\"api\":\"" + api + "pay_step&orderid=ORD" + n + "\"}],\"orderid\":\"ORD" + n
					+ "\",\"txid\":\"TX" + n + "\"}";
		}
		if (m.equals("pay_step") || m.equals("check_order")) {
			return "{\"order_paid\":\"" + (isPaid(q.get("orderid")) ? "1" : "0") + "\"}";
		}
		return "{\"bool\":\"0\"}";
	}

	private synchronized boolean isPaid(String id) {
		return paid.contains(id);
	}

	private synchronized int next() {
		return ++counter;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static byte[] text(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A small solid square, its colour taken from the path so icons tell apart. */
	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.8f, 0.9f);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

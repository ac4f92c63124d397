// Stand-in for the app's server (PROTOCOL.md), written for tests and the local run.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StubServer {
	public static class User {
		public String id, name, surname, email, phone, pass, birth, title;

		public User(String id, String name, String surname, String email, String phone, String pass, String birth, String title) {
			this.id = id; this.name = name; this.surname = surname; this.email = email;
			this.phone = phone; this.pass = pass; this.birth = birth; this.title = title;
		}
	}

	public static class Address {
		public String id, userId, title, line1, line2, additional, city, sub, post, date;

		public Address(String id, String userId, String title, String line1, String line2, String additional, String city, String sub, String post, String date) {
			this.id = id; this.userId = userId; this.title = title; this.line1 = line1; this.line2 = line2;
			this.additional = additional; this.city = city; this.sub = sub; this.post = post; this.date = date;
		}

		public String complete() {
			List<String> p = new ArrayList<>();
			for (String s : new String[] {line1, line2, sub, (city + " " + post).trim()})
				if (s != null && !s.trim().isEmpty()) p.add(s.trim());
			return String.join(", ", p);
		}
	}

	public static class Order {
		public String id, customerId, deviceId, basketData, paymentMethod, paymentGateway, deliveryType, amount, qty,
				delivery, discount, promotionIds, addressId, deliveryTime, deviceType, printable, date, time;
	}

	public static class Notification {
		public String id, userId, title, text, date;

		public Notification(String id, String userId, String title, String text, String date) {
			this.id = id; this.userId = userId; this.title = title; this.text = text; this.date = date;
		}
	}

	public static class Category {
		public String id, title, desc, image, visible;
	}

	/** A product (group = its category id) or a promotion (group null, desc = its size text). */
	public static class Product {
		public String id, group, title, desc, image, prices, options;
	}

	public final Map<String, String> settings = new LinkedHashMap<>();
	public final List<Category> categories = new ArrayList<>();
	public final List<Product> products = new ArrayList<>();
	public final List<Product> promotions = new ArrayList<>();
	public final List<String> sliders = new ArrayList<>();
	public final List<String> terms = new ArrayList<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Address> addresses = new ArrayList<>();
	public final List<Order> orders = new ArrayList<>();
	public final List<Notification> notifications = new ArrayList<>();
	private final Path images;
	private HttpServer server;

	public StubServer(Path seedFile) throws IOException {
		images = seedFile.toAbsolutePath().getParent().resolve("images");
		for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] p = line.split("\\|", -1);
			switch (p[0]) {
			case "category":
				Category c = new Category();
				c.id = p[1]; c.title = p[2]; c.desc = p[3]; c.image = p[4]; c.visible = p[5];
				categories.add(c);
				break;
			case "product":
				products.add(product(p[1], p[2], p[3], p[4], p[5], p[6], p[7]));
				break;
			case "promotion":
				promotions.add(product(p[1], null, p[2], p[3], p[4], p[5], p[6]));
				break;
			case "slider":
				sliders.add(p[1]);
				break;
			case "term":
				terms.add(p[1] + "[#]" + p[2]);
				break;
			case "user":
				users.put(p[1], new User(p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]));
				break;
			case "address":
				addresses.add(new Address(p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10]));
				break;
			case "notification":
				notifications.add(new Notification(p[1], p[2], p[3], p[4], p[5]));
				break;
			default:
				int i = line.indexOf('=');
				if (i > 0)
					settings.put(line.substring(0, i).trim(), line.substring(i + 1));
			}
		}
	}

	private static Product product(String id, String group, String title, String desc, String image, String prices, String options) {
		Product p = new Product();
		p.id = id; p.group = group; p.title = title; p.desc = desc; p.image = image; p.prices = prices; p.options = options;
		return p;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] a) throws IOException {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 18089;
		new StubServer(Paths.get("stubs/server/seed.txt")).start(port);
		System.out.println("Stand-in server listening on http://localhost:" + port);
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		int code = 200;
		String type = "text/xml; charset=UTF-8";
		byte[] body;
		try {
			if (path.startsWith("/images/")) {
				Path f = images.resolve(path.substring(8)).normalize();
				if (f.startsWith(images) && Files.isRegularFile(f)) {
					body = Files.readAllBytes(f);
					type = "image/png";
				} else {
					body = "Not found".getBytes(StandardCharsets.UTF_8);
					code = 404;
				}
			} else {
				String s = page(path, form(x));
				if (s == null) {
					s = "Not found";
					code = 404;
				}
				if (!s.startsWith("<?xml"))
					type = s.startsWith("<html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
				body = s.getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			body = ("Error: " + e).getBytes(StandardCharsets.UTF_8);
			code = 500;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	private static Map<String, String> form(HttpExchange x) throws IOException {
		String q = x.getRequestURI().getRawQuery();
		String b = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> f = new HashMap<>();
		for (String pair : ((q == null ? "" : q) + "&" + b).split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	private String page(String path, Map<String, String> f) {
		switch (path) {
		case "/online.php":
			return s("status").isEmpty() ? "ONLINE" : s("status");
		case "/get_category_android.php":
			return b64(join(categories, c -> c.id + "[#]" + c.title + "[#]" + c.desc + "[#]" + img(c.image) + "[#]" + c.visible, "[##]"),
					join(sliders, this::img, "[#]"), "", s("no_discount"), "", s("delivery_charge"), s("discount_percent"),
					s("discount_limit"), s("minimum_order"), s("extra_amount"), s("extra_title"), s("location"),
					s("closing_message"), "", s("gift_title").isEmpty() ? "" : s("gift_title") + "[#]" + s("gift_text"));
		case "/get_products_android.php":
			return b64(join(products.stream().filter(p -> p.group.equals(d(f, "param2"))).collect(Collectors.toList()),
					p -> p.id + "[#]" + p.title + "[#]" + p.desc + "[#]" + img(p.image), "[##]"));
		case "/get_product_details.php":
			return details(products, d(f, "param3"));
		case "/get_promotions_android.php":
			return b64(join(promotions, p -> p.id + "[#]" + p.title + "[#]" + p.desc + "[#]" + img(p.image), "[##]"));
		case "/get_promotion_product_details.php":
			return details(promotions, d(f, "param2"));
		case "/send_order.php":
			return sendOrder(f);
		case "/stripe_php_payment/index.php":
			return "<html><head><title>Payment</title></head><body><h1>Payment not taken</h1><p>This is the billing stand-in: order "
					+ esc(f.getOrDefault("param1", "")) + " (&#163;" + esc(f.getOrDefault("param2", ""))
					+ ") was not charged and stays unpaid.</p></body></html>";
		case "/get_orders.php": {
			StringBuilder rows = new StringBuilder();
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				if (o.customerId.equals(f.getOrDefault("id", "")))
					rows.append(row(false, 0, o.date, o.time, items(o),
							o.paymentMethod, "1".equals(o.deliveryType) ? "Collection" : "Delivery", o.amount));
			}
			return xml(rows.toString());
		}
		case "/account_panel/login_android.php": {
			User u = byEmail(d(f, "param1"));
			if (u == null || !u.pass.equals(d(f, "param2")))
				return b64("NO", "The e-mail address or password is wrong.");
			return b64("OK", String.join("[#]", u.id, u.name, u.surname, u.email, u.phone, u.pass, u.birth, u.title));
		}
		case "/account_panel/new_account_andoid.php": {
			String email = d(f, "param3").trim();
			if (email.isEmpty() || d(f, "param4").isEmpty())
				return b64("NO", "Please enter your e-mail address and a password.", "");
			if (byEmail(email) != null)
				return b64("NO", "This e-mail address is already registered.", "");
			User u = new User(newId(users.keySet()), d(f, "param1"), d(f, "param2"), email, d(f, "param5"),
					d(f, "param4"), d(f, "param19"), d(f, "param20"));
			users.put(u.id, u);
			return b64("OK", "Your account has been created.", u.id);
		}
		case "/account_panel/password_recovery.php":
			if (byEmail(f.getOrDefault("email", "").trim()) == null)
				return xml(row(false, 1, "NO", "No account uses this e-mail address."));
			return xml(row(false, 1, "OK", "Your password has been sent to your e-mail address."));
		case "/account_panel/change_password_android.php": {
			User u = users.get(d(f, "param1"));
			if (u == null || !u.pass.equals(d(f, "param2")))
				return b64("NO", "Your current password is wrong.");
			if (d(f, "param3").isEmpty())
				return b64("NO", "Please enter a new password.");
			u.pass = d(f, "param3");
			return b64("OK", "Your password has been changed.");
		}
		case "/account_panel/change_profil_settings_android.php": {
			User u = users.get(d(f, "param1"));
			User other = byEmail(d(f, "param4"));
			if (u == null)
				return b64("NO", "Please sign in again.");
			if (other != null && other != u)
				return b64("NO", "This e-mail address is already registered.");
			u.name = d(f, "param2"); u.surname = d(f, "param3"); u.email = d(f, "param4").trim();
			u.phone = d(f, "param5"); u.title = d(f, "param6"); u.birth = d(f, "param7");
			return b64("OK", "Your profile has been updated.");
		}
		case "/account_panel/get_address_list.php":
			return b64(join(addressesOf(d(f, "param1")), a -> String.join("[#]", a.id, a.title, a.complete(), a.line1, a.line2,
					a.additional, a.city, a.sub, a.post, a.date), "[##]"), s("delivery_charge"));
		case "/account_panel/add_address_request.php":
		case "/account_panel/update_address_details.php": {
			if (!users.containsKey(d(f, "param8")))
				return b64("NO", "Please sign in again.");
			Address a;
			if (path.contains("update")) {
				a = addressesOf(d(f, "param8")).stream().filter(x -> x.id.equals(d(f, "param9"))).findFirst().orElse(null);
				if (a == null)
					return b64("NO", "This address was not found.");
			} else {
				a = new Address(newId(addresses.stream().map(x -> x.id).collect(Collectors.toList())), d(f, "param8"),
						"", "", "", "", "", "", "", today());
				addresses.add(a);
			}
			a.title = d(f, "param1"); a.line1 = d(f, "param2"); a.line2 = d(f, "param3"); a.post = d(f, "param4");
			a.city = d(f, "param5"); a.sub = d(f, "param6"); a.additional = d(f, "param7");
			return b64("OK", path.contains("update") ? "Your address has been updated." : "Your address has been added.");
		}
		case "/address_details_android.php":
			return b64(s("contact_address"), s("opening_hours"), s("delivery_times"), s("latlon"), s("socials"), s("full_address"));
		case "/get_term_conditions.php":
			return b64(String.join("[##]", terms));
		case "/get_notifications.php":
			return b64(join(notifications.stream().filter(n -> n.userId.equals(d(f, "param1"))).collect(Collectors.toList()),
					n -> String.join("[#]", n.id, n.title, n.text, n.date), "[##]"));
		case "/remove_notification.php":
			return b64(notifications.removeIf(n -> n.userId.equals(d(f, "param1")) && n.id.equals(d(f, "param2"))) ? "OK" : "NO");
		default:
			return null;
		}
	}

	private String details(List<Product> list, String id) {
		Product p = list.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
		if (p == null)
			return b64("", "NOPOPUPMENU", "");
		return b64(p.prices, p.options == null || p.options.isEmpty() ? "NOPOPUPMENU" : p.options, "");
	}

	private String sendOrder(Map<String, String> f) {
		Order o = new Order();
		o.customerId = f.getOrDefault("customer_id", "");
		if (!users.containsKey(o.customerId))
			return xml(row(false, 1, "NO", "Please sign in before ordering.", ""));
		o.id = newId(orders.stream().map(x -> x.id).collect(Collectors.toList()));
		o.deviceId = f.getOrDefault("device_id", "");
		o.basketData = f.getOrDefault("basket_data", "");
		o.paymentMethod = f.getOrDefault("payment_method", "");
		o.paymentGateway = f.getOrDefault("payment_gateway", "");
		o.deliveryType = f.getOrDefault("delivery_type", "0");
		try {
			o.amount = String.format(Locale.US, "%.2f", Double.parseDouble(f.getOrDefault("amt", "")));
		} catch (NumberFormatException e) {
			o.amount = f.getOrDefault("amt", "");
		}
		o.qty = f.getOrDefault("qty", "");
		o.delivery = f.getOrDefault("delivery", "");
		o.discount = f.getOrDefault("discount", "");
		o.promotionIds = d(f, "param1");
		o.addressId = f.getOrDefault("address_id", "");
		o.deliveryTime = f.getOrDefault("delivery_time", "");
		o.deviceType = f.getOrDefault("device_type", "");
		o.printable = d(f, "param4");
		LocalDateTime now = LocalDateTime.now();
		o.date = now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		o.time = now.format(DateTimeFormatter.ofPattern("HH:mm"));
		orders.add(o);
		notifications.add(new Notification(newId(notifications.stream().map(n -> n.id).collect(Collectors.toList())),
				o.customerId, "Order received", "Your order " + o.id + " of \u00A3" + o.amount + " has been received.",
				o.date + " " + o.time));
		return xml(row(false, 1, "OK", "Thank you! Your order number is " + o.id + ".", o.id));
	}

	private static String items(Order o) {
		String s = o.printable.isEmpty() ? o.basketData : o.printable;
		return s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").trim();
	}

	private List<Address> addressesOf(String userId) {
		return addresses.stream().filter(a -> a.userId.equals(userId)).collect(Collectors.toList());
	}

	private User byEmail(String email) {
		return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	private static String newId(Collection<String> ids) {
		int max = 0;
		for (String id : ids)
			try {
				max = Math.max(max, Integer.parseInt(id));
			} catch (NumberFormatException e) {
			}
		return String.valueOf(max + 1);
	}

	private static String today() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	private String s(String key) {
		return settings.getOrDefault(key, "");
	}

	private String img(String name) {
		return name.contains("://") ? name : "http://localhost:" + port() + "/images/" + name;
	}

	private static String d(Map<String, String> f, String key) {
		try {
			return new String(Base64.getMimeDecoder().decode(f.getOrDefault(key, "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static <T> String join(List<T> list, Function<T, String> fn, String sep) {
		return list.stream().map(fn).collect(Collectors.joining(sep));
	}

	private static String b64(String... parts) {
		return xml(row(true, 1, parts));
	}

	private static String xml(String rows) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>" + rows + "</rows>";
	}

	private static String row(boolean base64, int first, String... parts) {
		StringBuilder b = new StringBuilder("<row>");
		for (int i = 0; i < parts.length; i++) {
			String tag = "part" + (first + i == 0 ? "" : String.valueOf(first + i));
			String v = base64 ? Base64.getEncoder().encodeToString(parts[i].getBytes(StandardCharsets.UTF_8)) : esc(parts[i]);
			b.append('<').append(tag).append('>').append(v).append("</").append(tag).append('>');
		}
		return b.append("</row>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

// Local stand-in server for the app's web services: theme store, ads, geo-location, BI events and Splunk alerts.
package server;

import static server.StandInServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** The store reads its products, banner and ads from the catalogue file (-Dstandin.catalogue). */
final class Store {

	static final List<String> BI_EVENTS = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> ALERTS = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> AD_EVENTS = Collections.synchronizedList(new ArrayList<String>());
	static volatile String sCountry = System.getProperty("standin.country", "US");
	private static final Map<String, List<String>> USER_PURCHASES = new HashMap<>(), MACHINE_PURCHASES = new HashMap<>();
	private static Map<String, Object> sCatalogue;
	private static int sNextAd;

	static synchronized void reset() {
		USER_PURCHASES.clear();
		MACHINE_PURCHASES.clear();
		BI_EVENTS.clear();
		ALERTS.clear();
		AD_EVENTS.clear();
		sCountry = System.getProperty("standin.country", "US");
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Object> catalogue() throws Exception {
		if (sCatalogue == null)
			try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("standin.catalogue", "stubs/server/catalogue.json")), StandardCharsets.UTF_8)) {
				sCatalogue = StandInServer.GSON.fromJson(in, Map.class);
			}
		return sCatalogue;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(String aName) throws Exception {
		return (List<Map<String, Object>>) catalogue().get(aName);
	}

	private static Map<String, Object> product(String aId) throws Exception {
		for (Map<String, Object> product : list("products"))
			if (product.get("productId").equals(aId))
				return product;
		return null;
	}

	/** A product as the app reads it: the catalogue entry with its image and gallery addresses. */
	private static Map<String, Object> forApp(StandInServer.Call c, Map<String, Object> aProduct) {
		Map<String, Object> product = new LinkedHashMap<>(aProduct);
		String image = "https://" + c.host + "/MobileStore/images/" + aProduct.get("productId");
		product.put("productImageUrl", image + ".png");
		product.put("productPreviewGallery", Collections.singletonList(image + "-preview.png"));
		return product;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> productsByType(StandInServer.Call c) throws Exception {
		List<String> types = new ArrayList<>();
		for (int i = 0; c.query.containsKey("deviceInformation.productTypes[" + i + "].name"); i++)
			types.add(c.q("deviceInformation.productTypes[" + i + "].name"));
		Map<String, Object> byType = new LinkedHashMap<>();
		for (Map<String, Object> product : list("products")) {
			String type = String.valueOf(product.get("productType"));
			if (!types.isEmpty() && !types.contains(type))
				continue;
			if (!byType.containsKey(type))
				byType.put(type, obj("applicationProducts", new ArrayList<Object>()));
			((List<Object>) ((Map<?, ?>) byType.get(type)).get("applicationProducts")).add(forApp(c, product));
		}
		return obj("applicationProductsByType", byType);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> banner(StandInServer.Call c) throws Exception {
		Map<String, Object> banner = new LinkedHashMap<>(((Map<String, Object>) catalogue().get("banner")));
		banner.put("foregroundImageUrl", "https://" + c.host + "/MobileStore/images/banner-foreground.png");
		banner.put("backgroundImageUrl", "https://" + c.host + "/MobileStore/images/banner-background.png");
		return banner;
	}

	private static List<String> purchases(Map<String, List<String>> aMap, String aKey) {
		if (!aMap.containsKey(aKey))
			aMap.put(aKey, new ArrayList<String>());
		return aMap.get(aKey);
	}

	/** Whether the user or the machine bought the product or a pack that holds it. */
	private static boolean owns(Accounts.User aUser, String aMachine, Map<String, Object> aProduct) {
		List<Object> ids = new ArrayList<>();
		ids.add(aProduct.get("productId"));
		if (aProduct.get("packsContainingThis") instanceof List)
			ids.addAll((List<?>) aProduct.get("packsContainingThis"));
		for (Object id : ids)
			if ((aUser != null && purchases(USER_PURCHASES, aUser.id).contains(id)) || purchases(MACHINE_PURCHASES, aMachine).contains(id))
				return true;
		return false;
	}

	private static List<Object> purchaseObjects(List<String> aIds) {
		List<Object> list = new ArrayList<>();
		for (String id : aIds)
			list.add(obj("productId", id));
		return list;
	}

	/**
	 * mobilestore /MobileStore/{V3/Products, ProductData, Banners, UserPurchases, v1/MachinePurchases, v1/UserStore}.
	 * Errors are the statuses the app maps (403 token or version, 404 product), with the reason in the body.
	 */
	static synchronized void store(StandInServer.Call c) throws Exception {
		String path = c.path.replaceFirst("^/MobileStore/", "");
		if (path.startsWith("images/")) {
			Pages.image(c);
			return;
		}
		if (path.startsWith("files/")) {
			Map<String, Object> product = product(path.substring("files/".length()));
			if (product == null)
				c.status(404);
			else
				c.send(200, "application/octet-stream", StandInServer.GSON.toJson(product).getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean post = c.method.equals("POST");
		Map<String, Object> body = post ? c.jsonBody() : new HashMap<String, Object>();
		Object device = body.get("deviceInformation");
		Object biInfo = device instanceof Map ? ((Map<?, ?>) device).get("deviceBiInformation") : null;
		String version = post ? Accounts.str(body, "apiVersion") : c.q("apiVersion");
		String token = post ? Accounts.str(body, "gingerToken") : c.q("gingerToken");
		String machine = post ? (biInfo instanceof Map ? String.valueOf(((Map<?, ?>) biInfo).get("machineId")) : "")
				: c.q("deviceInformation.deviceBiInformation.machineId");
		Accounts.User user = Accounts.userByToken(token);
		if (!version.equals("1.0.0")) {
			error(c, 403, "apiVersionNotSupported");
		} else if (path.equals("V3/Products")) {
			c.json(productsByType(c));
		} else if (path.equals("Banners")) {
			c.json(banner(c));
		} else if (path.equals("ProductData")) {
			Map<String, Object> product = product(c.q("productID"));
			if (product == null) {
				error(c, 404, "productIDNotFound");
			} else if (!Boolean.TRUE.equals(product.get("isFree")) && !owns(user, machine, product)) {
				error(c, 404, "productNotPurchased");
			} else {
				Map<String, Object> children = new LinkedHashMap<>();
				Object contained = product.get("productsContainedInThis");
				if (contained instanceof List)
					for (Object child : (List<?>) contained)
						children.put(String.valueOf(child), "https://" + c.host + "/MobileStore/files/" + child);
				c.json(obj("productDataUrl", children.isEmpty() ? "https://" + c.host + "/MobileStore/files/" + product.get("productId") : "",
						"productDataString", children.isEmpty() ? "" : StandInServer.GSON.toJson(children)));
			}
		} else if (path.equals("UserPurchases") || path.equals("v1/MachinePurchases")) {
			boolean byUser = path.equals("UserPurchases");
			if (byUser && user == null) {
				error(c, 403, "invalidToken");
				return;
			}
			List<String> owned = byUser ? purchases(USER_PURCHASES, user.id) : purchases(MACHINE_PURCHASES, machine);
			if (!post) {
				c.json(byUser ? obj("purchasedProductIds", owned) : obj("purchases", purchaseObjects(owned)));
			} else if (product(Accounts.str(body, "productID")) == null) {
				error(c, 404, "productIDNotFound");
			} else if (owned.contains(Accounts.str(body, "productID"))) {
				error(c, 403, "productAlreadyPurchasedByUser");
			} else {
				owned.add(Accounts.str(body, "productID"));
				c.json(obj("success", true, "orderID", Accounts.str(body, "orderID")));
			}
		} else if (path.equals("v1/UserStore")) {
			List<String> owned = new ArrayList<>(purchases(MACHINE_PURCHASES, machine));
			if (user != null)
				owned.addAll(purchases(USER_PURCHASES, user.id));
			Map<String, Object> store = obj("userProductInformation", obj("productInformation", productsByType(c),
					"purchaseInformation", obj("purchases", purchaseObjects(owned))), "bannerInformation", obj("banners", Collections.singletonList(banner(c))));
			byte[] json = StandInServer.GSON.toJson(store).getBytes(StandardCharsets.UTF_8);
			String encoding = c.header("Accept-Encoding");
			if (encoding != null && encoding.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(json);
				}
				c.x.getResponseHeaders().set("Content-Encoding", "gzip");
				json = zipped.toByteArray();
			}
			c.send(200, "application/json; charset=utf-8", json);
		} else {
			c.status(404);
		}
	}

	private static void error(StandInServer.Call c, int aCode, String aReason) throws Exception {
		c.send(aCode, "application/json", StandInServer.GSON.toJson(obj("error", aReason)).getBytes(StandardCharsets.UTF_8));
	}

	/** adserver.example: /areq (POST JSON, num_ad ads from the catalogue in turn), /imp and /click (counted), /img. */
	static void ads(StandInServer.Call c) throws Exception {
		List<Map<String, Object>> ads = list("ads");
		if (c.path.equals("/areq") && c.method.equals("POST")) {
			Object wanted = c.jsonBody().get("num_ad");
			int count = wanted == null ? 1 : (int) Double.parseDouble(String.valueOf(wanted));
			List<Object> reply = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				int n;
				synchronized (Store.class) {
					n = sNextAd++ % ads.size();
				}
				Map<String, Object> ad = ads.get(n);
				String base = "https://adserver.example/";
				reply.add(obj("adTitle", ad.get("title"), "adBody", ad.get("body"), "adIcon", base + "img/" + n + ".png",
						"adCallForAction", base + "click?ad=" + n, "adCallForActionText", ad.get("action"),
						"adImpressionURL", base + "imp?ad=" + n, "impressionURL", "", "domain", ad.get("domain")));
			}
			c.json(reply);
		} else if (c.path.startsWith("/img/")) {
			Pages.image(c);
		} else if ((c.path.equals("/imp") || c.path.equals("/click")) && c.q("ad").matches("\\d+") && Integer.parseInt(c.q("ad")) < ads.size()) {
			Map<String, Object> ad = ads.get(Integer.parseInt(c.q("ad")));
			AD_EVENTS.add(c.path.substring(1).replace("imp", "impression") + " " + ad.get("title"));
			if (c.path.equals("/click")) {
				c.x.getResponseHeaders().set("Location", String.valueOf(ad.get("target")));
				c.send(302, "text/plain", new byte[0]);
			} else {
				c.send(204, "text/plain", new byte[0]);
			}
		} else {
			c.status(404);
		}
	}

	/** geoip.maxmind.com /geoip/v2.1/country/me (Basic auth): the set country and the caller's address. */
	static void geo(StandInServer.Call c) throws Exception {
		// Only the scheme of the Authorization header is checked, so any Basic credentials pass,
		// whereas MaxMind's GeoIP2 web service rejects an unknown account ID or license key.
		String auth = c.header("Authorization");
		if (!c.path.equals("/geoip/v2.1/country/me")) {
			c.status(404);
		} else if (auth == null || !auth.startsWith("Basic ")) {
			c.send(401, "application/json", "{\"code\":\"AUTHORIZATION_INVALID\",\"error\":\"No account given\"}".getBytes(StandardCharsets.UTF_8));
		} else {
			// The country is the fixed sCountry setting, not looked up from the caller's address
			// as MaxMind does, and the reply holds only iso_code, an English name and ip_address,
			// fewer records than MaxMind's, which also gives the continent and registered country.
			String code = sCountry.toUpperCase(Locale.ROOT);
			c.json(obj("country", obj("iso_code", code, "names", obj("en", new Locale("", code).getDisplayCountry(Locale.ENGLISH))),
					"traits", obj("ip_address", c.x.getRemoteAddress().getAddress().getHostAddress())));
		}
	}

	/** bi.writer.example /bi/v1/events and alerts.example /services/receivers/simple (Basic auth): events kept in order. */
	static void events(StandInServer.Call c) throws Exception {
		boolean bi = c.host.startsWith("bi.");
		if (!c.method.equals("POST") || !c.path.equals(bi ? "/bi/v1/events" : "/services/receivers/simple")) {
			c.status(404);
			return;
		}
		// Any Basic header is accepted here, whereas Splunk checks the user name and password it
		// carries.
		if (!bi && (c.header("Authorization") == null || !c.header("Authorization").startsWith("Basic "))) {
			c.status(401);
			return;
		}
		JsonElement parsed;
		try {
			parsed = new JsonParser().parse(c.body);
		} catch (RuntimeException e) {
			parsed = JsonNull.INSTANCE;
		}
		if (parsed.isJsonNull()) {
			c.status(400);
			return;
		}
		// A batch is an array of events, each an object or the JSON text of one.
		List<String> received = new ArrayList<>();
		for (JsonElement event : parsed.isJsonArray() ? parsed.getAsJsonArray() : Collections.singletonList(parsed))
			received.add(event.isJsonPrimitive() ? event.getAsString().trim() : event.toString());
		(bi ? BI_EVENTS : ALERTS).addAll(received);
		if (bi)
			c.send(204, "text/plain", new byte[0]);
		else
			c.json(obj("text", "Success", "code", 0));
	}
}

// Local stand-in server for the app's web services: user management, sign-in, reseller, favorites and feedback.
package server;

import static server.StandInServer.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Users, logins, tokens and favorites, kept in memory. */
final class Accounts {

	static final class User {
		final String id = UUID.randomUUID().toString();
		String email = "", firstName = "", lastName = "";
		final Set<String> providers = new LinkedHashSet<>();
	}

	static final class Login {
		final User user;
		final String password;

		Login(User aUser, String aPassword) {
			user = aUser;
			password = aPassword;
		}
	}

	private static final Map<String, User> USERS = new HashMap<>();
	/** Key: provider + ":" + user name in lower case. */
	private static final Map<String, Login> LOGINS = new HashMap<>();
	private static final Map<String, User> TOKENS = new HashMap<>();
	/** Features granted per e-mail (lower case): premium set by a test, packages sold by the reseller. */
	private static final Map<String, Set<String>> FEATURES = new HashMap<>();
	private static final Map<String, List<Map<String, Object>>> FAVORITES = new HashMap<>();
	private static long sNextFavoriteId = 1;
	static final List<String> FEEDBACK = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> RESETS = Collections.synchronizedList(new ArrayList<String>());

	static synchronized void reset() {
		USERS.clear();
		LOGINS.clear();
		TOKENS.clear();
		FEATURES.clear();
		FAVORITES.clear();
		FEEDBACK.clear();
		RESETS.clear();
	}

	static synchronized void setPremium(String aEmail, boolean aPremium) {
		feature(aEmail, "Premium", aPremium);
	}

	private static void feature(String aEmail, String aFeature, boolean aOn) {
		String key = aEmail.toLowerCase(Locale.ROOT);
		if (!FEATURES.containsKey(key))
			FEATURES.put(key, new LinkedHashSet<String>());
		if (aOn)
			FEATURES.get(key).add(aFeature);
		else
			FEATURES.get(key).remove(aFeature);
	}

	private static Object license(User aUser) {
		Set<String> features = FEATURES.get(aUser.email.toLowerCase(Locale.ROOT));
		return obj("LicensePolicy", obj("Features", features == null ? new ArrayList<String>() : new ArrayList<>(features)));
	}

	private static Map<String, Object> exception(String aType, String aMessage) {
		return obj("ExceptionType", aType, "Message", aMessage);
	}

	private static User userByEmail(String aEmail) {
		for (User user : USERS.values())
			if (!aEmail.isEmpty() && user.email.equalsIgnoreCase(aEmail))
				return user;
		return null;
	}

	private static User newUser(String aEmail) {
		User user = new User();
		user.email = aEmail;
		USERS.put(user.id, user);
		return user;
	}

	private static String login(String aProvider, String aUserName) {
		return aProvider + ":" + aUserName.toLowerCase(Locale.ROOT);
	}

	/** umservices: anonymous user, legacy register, forgot password, user details (GET). */
	static synchronized void um(StandInServer.Call c) throws Exception {
		String apiKey = c.q("apikey").isEmpty() ? c.q("apiKey") : c.q("apikey");
		if (apiKey.isEmpty()) {
			c.json(exception("InvalidAPIKeyException", "No API key"));
		} else if (c.path.endsWith("/CreateAnonymousUser")) {
			c.json(obj("CreateAnonymousUserResult", obj("UserName", newUser("").id)));
		} else if (c.path.endsWith("/RegisterUser")) {
			String email = c.q("email");
			if (email.isEmpty()) {
				c.json(exception("InvalidEmailException", "No e-mail"));
				return;
			}
			User user = userByEmail(email);
			if (user == null) {
				user = newUser(email);
				user.firstName = c.q("name");
			}
			c.json(obj("RegisterUserResult", obj("UserIdentifier", user.id, "LicenseInfo", license(user))));
		} else if (c.path.endsWith("/ForgotPassword")) {
			Login login = LOGINS.get(login("GingerUser", c.q("username")));
			if (login == null) {
				c.json(exception("UserDoesNotExistException", "No user " + c.q("username")));
			} else {
				RESETS.add(login.user.email);
				c.json(obj("ForgotPasswordResult", obj("Email", login.user.email)));
			}
		} else if (c.path.endsWith("/GetUserDetails")) {
			User user = USERS.get(c.q("userIdentifier"));
			if (user == null)
				c.json(exception("UserDoesNotExistException", "No user " + c.q("userIdentifier")));
			else
				c.json(obj("GetUserDetailsResult", obj("UserIdentifier", user.id, "Email", user.email,
						"FirstName", user.firstName, "LicenseInfo", license(user))));
		} else {
			c.status(404);
		}
	}

	private static Map<String, Object> authError(String aType, String aDescription) {
		return obj("success", false, "errorType", aType, "errorDescription", aDescription);
	}

	private static Map<String, Object> signedIn(User aUser) {
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, aUser);
		return obj("success", true, "token", token, "userInfo", obj("UserIdentifier", aUser.id, "Email", aUser.email));
	}

	static synchronized User userByToken(String aToken) {
		return TOKENS.get(aToken);
	}

	/** auth: sign up, sign in, sign out, add authentication (POST JSON). */
	static synchronized void auth(StandInServer.Call c) throws Exception {
		if (!c.method.equals("POST")) {
			c.status(405);
			return;
		}
		if (c.path.startsWith("/signOut/")) {
			c.json(obj("success", TOKENS.remove(c.path.substring("/signOut/".length())) != null));
			return;
		}
		Map<String, Object> j = c.jsonBody();
		if (c.path.equals("/addAuthentication")) {
			c.json(addAuthentication(j));
			return;
		}
		String provider = str(j, "authenticationProvider"), userName = str(j, "userName"), password = str(j, "password");
		String email = c.path.equals("/signUp") ? str(j, "email") : userName;
		if (str(j, "apiKey").isEmpty()) {
			c.json(authError("InvalidAPIKeyException", "No API key"));
		} else if (provider.isEmpty() || userName.isEmpty()) {
			c.json(authError("InvalidParametersException", "A user name and a provider are needed"));
		} else if (c.path.equals("/signUp")) {
			User other = userByEmail(email);
			if (LOGINS.containsKey(login(provider, userName))) {
				c.json(authError("UserAlreadyExistsException", "The user already exists"));
			} else if (other != null && !other.providers.isEmpty() && !other.providers.contains(provider)) {
				Map<String, Object> error = authError("UserExistsWithDifferentAuthenticationException", "The e-mail is registered with another provider");
				error.put("existingAuthenticationProviders", new ArrayList<>(other.providers));
				c.json(error);
			} else if (provider.equals("GingerUser") && password.isEmpty()) {
				c.json(authError("UnauthorizedAccessException", "A password is needed"));
			} else {
				User user = other != null ? other : newUser(email);
				user.firstName = str(j, "firstName");
				user.lastName = str(j, "lasttName");
				user.providers.add(provider);
				LOGINS.put(login(provider, userName), new Login(user, password));
				c.json(signedIn(user));
			}
		} else if (c.path.equals("/signIn")) {
			Login login = LOGINS.get(login(provider, userName));
			User other = userByEmail(email);
			if (login == null && other != null && !other.providers.isEmpty()) {
				Map<String, Object> error = authError("UserExistsWithDifferentAuthenticationException", "The user signs in with another provider");
				error.put("existingAuthenticationProviders", new ArrayList<>(other.providers));
				c.json(error);
			} else if (login == null) {
				c.json(authError("UserDoesNotExistException", "The user does not exist"));
			} else if (provider.equals("GingerUser") && !login.password.equals(password)) {
				c.json(authError("UnauthorizedAccessException", "Wrong user name or password"));
			} else {
				c.json(signedIn(login.user));
			}
		} else {
			c.status(404);
		}
	}

	/** Links a new login to the user of an existing one (whose password is checked for e-mail logins). */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> addAuthentication(Map<String, Object> aJson) {
		Object existingObj = aJson.get("existingUserAuthentication"), newObj = aJson.get("newAuthentication");
		if (!(existingObj instanceof Map) || !(newObj instanceof Map))
			return authError("InvalidParametersException", "Both authentications are needed");
		Map<String, Object> existing = (Map<String, Object>) existingObj, added = (Map<String, Object>) newObj;
		String oldProvider = str(existing, "authenticationProvider"), newProvider = str(added, "authenticationProvider");
		Login login = LOGINS.get(login(oldProvider, str(existing, "username")));
		if (login == null)
			return authError("UserDoesNotExistException", "The user does not exist");
		if (oldProvider.equals("GingerUser") && !login.password.equals(str(existing, "password")))
			return authError("UnauthorizedAccessException", "Wrong user name or password");
		Login taken = LOGINS.get(login(newProvider, str(added, "username")));
		if (taken != null && taken.user != login.user)
			return authError("UserAlreadyExistsException", "The login belongs to another user");
		LOGINS.put(login(newProvider, str(added, "username")), new Login(login.user, str(added, "password")));
		login.user.providers.add(newProvider);
		return obj("success", true, "userInfo", obj("UserIdentifier", login.user.id));
	}

	static String str(Map<String, Object> aJson, String aKey) {
		Object value = aJson.get(aKey);
		return value == null ? "" : String.valueOf(value);
	}

	/** accounts.example: the reseller gives the package (operation) to the users with the posted e-mails. */
	static synchronized void resell(StandInServer.Call c) throws Exception {
		String[] parts = c.path.split("/");
		if (!c.method.equals("POST") || parts.length < 9 || !c.path.endsWith("/Perform")) {
			c.status(404);
			return;
		}
		String operation = parts[parts.length - 2];
		List<String> fails = new ArrayList<>();
		Object emails = c.jsonBody().get("emails");
		if (!(emails instanceof List) || ((List<?>) emails).isEmpty())
			fails.add("No e-mails");
		else
			for (Object email : (List<?>) emails) {
				if (userByEmail(String.valueOf(email)) == null)
					fails.add("UserDoesNotExist: " + email);
				else
					feature(String.valueOf(email), operation, true);
			}
		c.json(fails.isEmpty() ? obj("SuccessInfo", "Success") : obj("SuccessInfo", "Failed", "FailReasons", fails));
	}

	/** favorites-api.example /fav/{add,update,remove,removeAll,count,get,search}/<userId>/... */
	static synchronized void favorites(StandInServer.Call c) throws Exception {
		String[] p = c.path.split("/");
		if (p.length < 4 || !p[1].equals("fav")) {
			c.status(404);
			return;
		}
		String op = p[2], method = c.method;
		if (!USERS.containsKey(p[3])) {
			c.json(obj("success", false, "error", "Unknown user"));
			return;
		}
		if (!FAVORITES.containsKey(p[3]))
			FAVORITES.put(p[3], new ArrayList<Map<String, Object>>());
		List<Map<String, Object>> list = FAVORITES.get(p[3]);
		if (op.equals("add") && method.equals("POST") && p.length == 5) {
			String text = str(c.jsonBody(), "text");
			if (text.isEmpty()) {
				c.json(obj("success", false, "error", "No text"));
				return;
			}
			Map<String, Object> favorite = obj("id", String.valueOf(sNextFavoriteId++), "text", text,
					"serviceType", p[4], "createdAt", System.currentTimeMillis());
			list.add(0, favorite);
			c.json(obj("success", true, "id", favorite.get("id")));
		} else if (op.equals("update") && method.equals("PUT") && p.length == 5) {
			Map<String, Object> favorite = find(list, p[4]);
			String text = str(c.jsonBody(), "text");
			if (favorite != null && !text.isEmpty())
				favorite.put("text", text);
			c.json(obj("success", favorite != null && !text.isEmpty()));
		} else if (op.equals("remove") && method.equals("DELETE") && p.length == 5) {
			c.json(obj("success", list.remove(find(list, p[4]))));
		} else if (op.equals("removeAll") && method.equals("DELETE")) {
			list.clear();
			c.json(obj("success", true));
		} else if (op.equals("count") && method.equals("GET")) {
			c.json(obj("success", true, "count", list.size()));
		} else if (op.equals("get") && method.equals("GET") && p.length == 6) {
			int from = Math.max(0, Integer.parseInt(p[4])), to = Math.min(list.size(), Integer.parseInt(p[5]));
			c.json(obj("success", true, "favorites", from < to ? new ArrayList<>(list.subList(from, to)) : new ArrayList<>()));
		} else if (op.equals("search") && method.equals("GET")) {
			int max = c.q("maxResults").isEmpty() ? list.size() : Integer.parseInt(c.q("maxResults"));
			String[] words = c.q("text").toLowerCase(Locale.ROOT).trim().split("\\s+");
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> favorite : list) {
				String text = String.valueOf(favorite.get("text")).toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String word : words)
					all &= text.contains(word);
				if (all && found.size() < max)
					found.add(favorite);
			}
			c.json(obj("success", true, "favorites", found));
		} else {
			c.status(404);
		}
	}

	private static Map<String, Object> find(List<Map<String, Object>> aList, String aId) {
		for (Map<String, Object> favorite : aList)
			if (favorite.get("id").equals(aId))
				return favorite;
		return null;
	}

	/** www.feedback-service.example/contactus.php?json={...}: the form is kept; a form without e-mail or comments is refused. */
	@SuppressWarnings("unchecked")
	static void feedback(StandInServer.Call c) throws Exception {
		Map<String, Object> form;
		try {
			form = StandInServer.GSON.fromJson(c.q("json"), Map.class);
		} catch (RuntimeException e) {
			form = null;
		}
		if (!c.path.equals("/contactus.php")) {
			c.status(404);
		} else if (form == null || str(form, "email").isEmpty() || str(form, "comments").isEmpty()) {
			c.status(400);
		} else {
			FEEDBACK.add(c.q("json"));
			c.json(obj("success", true));
		}
	}
}

/*
 * Stand-in for the usage-log server: a Drupal site with its REST services (a REST server at the
 * endpoint "rest/"), which cannot be had here. It serves only what com.ixlatec.util.drupal
 * (RESTServerClient, DrupalUtil) and test.demo.Test call, and keeps accounts, sessions, tokens and
 * nodes in memory:
 *   POST {SERVER}{ENDPOINT}user/login    {"username","password"}: {"sessid","session_name","user":{..}},
 *                                        or 401 with a JSON array message
 *   POST {SERVER}services/session/token  with the session cookie: the session's CSRF token as text
 *   POST {SERVER}{ENDPOINT}node          with the cookie and X-CSRF-Token: stores the node, answers
 *                                        {"nid","uri"}; 403 without a session or the right token
 * Plain JDK only, so it starts with one command (defaults: port 8765, the SERVER setting's, and the
 * account test.demo.Test logs in with):
 *   java stubs/com/ixlatec/stub/UsageLogServer.java [port] [user:password ...]
 */
package com.ixlatec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsageLogServer {
	private static boolean sVerbose = false;
	private final HttpServer mServer;
	private final Map<String, String> mAccounts;
	private final Map<String, String> mSessions = new ConcurrentHashMap<>(); // cookie "name=id" -> user
	private final Map<String, String> mTokens = new ConcurrentHashMap<>(); // cookie -> CSRF token
	private final Map<Integer, String> mNodes = new LinkedHashMap<>(); // nid -> posted JSON
	private final SecureRandom mRandom = new SecureRandom();

	/** Listens on localhost at the given port; accounts maps user names to passwords. */
	public UsageLogServer(int port, Map<String, String> accounts) throws IOException {
		mAccounts = new HashMap<>(accounts);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() { mServer.start(); }
	public void stop() { mServer.stop(0); }

	/** The nodes posted so far, by nid, as the JSON text they were posted as. */
	public synchronized Map<Integer, String> nodes() { return new LinkedHashMap<>(mNodes); }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = session(ex.getRequestHeaders().getFirst("Cookie"));
		if (sVerbose) System.out.println(ex.getRequestMethod() + " " + path + " " + body);
		// Answers 405 to any method other than POST, whereas a Drupal Services REST server also
		// serves other methods, such as GET to retrieve node/{nid}.
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "[\"Only POST is served here\"]");
		} else if (path.endsWith("/user/login")) {
			// The credentials are taken only from a JSON body, matched by pattern whatever the
			// Content-Type; the Services REST server also parses form-encoded bodies.
			String user = field(body, "username"), password = field(body, "password");
			if (user == null || password == null || !password.equals(mAccounts.get(user))) {
				send(ex, 401, "[\"Wrong username or password.\"]");
				return;
			}
			String name = "SESS" + hex(16), id = hex(32);
			mSessions.put(name + "=" + id, user);
			send(ex, 200, "{\"sessid\":" + quote(id) + ",\"session_name\":" + quote(name)
					+ ",\"user\":{\"name\":" + quote(user) + "}}");
		} else if (path.equals("/services/session/token")) {
			if (cookie == null) { send(ex, 403, "[\"Access denied: no session\"]"); return; }
			send(ex, 200, mTokens.computeIfAbsent(cookie, c -> hex(32)));
		} else if (path.endsWith("/node")) {
			if (cookie == null) { send(ex, 403, "[\"Access denied for user anonymous\"]"); return; }
			String token = ex.getRequestHeaders().getFirst("X-CSRF-Token");
			if (token == null || !token.equals(mTokens.get(cookie))) { send(ex, 403, "[\"CSRF validation failed\"]"); return; }
			int nid;
			synchronized (this) {
				nid = mNodes.size() + 1;
				mNodes.put(nid, body);
			}
			String uri = "http://" + ex.getRequestHeaders().getFirst("Host") + path + "/" + nid;
			send(ex, 200, "{\"nid\":" + nid + ",\"uri\":" + quote(uri) + "}");
		} else {
			send(ex, 404, "[\"Could not find resource " + path + "\"]");
		}
	}

	/** The session cookie among the request's cookies, if it is one this server gave out. */
	private String session(String cookies) {
		if (cookies == null) return null;
		for (String c : cookies.split(";\\s*")) if (mSessions.containsKey(c.trim())) return c.trim();
		return null;
	}

	/** A string member of a flat JSON object, enough for the login body. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String hex(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) sb.append(Integer.toHexString(mRandom.nextInt(16)));
		return sb.toString();
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text.startsWith("[") || text.startsWith("{") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Map<String, String> accounts = new HashMap<>();
		for (int i = 1; i < args.length; i++) accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		if (accounts.isEmpty()) accounts.put("mobile", "PASSWORD_PLACEHOLDER");
		sVerbose = true;
		new UsageLogServer(port, accounts).start();
		System.out.println("Usage-log stand-in at http://localhost:" + port + "/ for " + accounts.keySet() + "; Ctrl-C stops it");
	}
}

/* Stand-in for Microsoft Graph and its sign-in endpoint: an HTTPS server on this machine that serves a data folder
   (see stubs/graph/site). The JVM reaches it through a hosts file and a trust store, as the README shows. */
package graphstandin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a SharePoint site from a data folder: app.properties, drives/ (one folder a drive) and
 * lists/ (one JSON file a list), with the sign-in endpoint that issues the tokens it accepts.
 */
public final class GraphStandIn {

	private static final String GRAPH = "https://graph.microsoft.com";
	private static final long TOKEN_LIFETIME = 3600;
	private static final Pattern SITE = Pattern.compile("/sites/([^/:]+):/sites/([^/]+)/?");
	private static final Pattern SITE_PREFIX = Pattern.compile("/sites/([^/:]+)(/.*)");
	private static final Pattern ITEM_PATH = Pattern.compile("/drives/([^/]+)/root:(.*?):(/[^/]*)?");
	private static final Pattern CHILDREN = Pattern.compile("/drives/([^/]+)/(?:root|items/([^/]+))/children");
	private static final Pattern LIST = Pattern.compile("/lists/([^/]+)/(columns|items)");
	private static final Pattern TOKEN = Pattern.compile("/([^/]+)/oauth2/v2.0/(token|authorize)");

	private final Path root;
	private final Properties app = new Properties();
	private final int pageSize;
	private final HttpsServer server;
	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> checkedOut = ConcurrentHashMap.newKeySet();
	private final Map<String, String> checkinComments = new ConcurrentHashMap<>();
	private final Map<String, Path> uploads = new ConcurrentHashMap<>();
	private final AtomicInteger downloads = new AtomicInteger();

	private record Answer(int status, String contentType, byte[] body, String location) {
	}

	private GraphStandIn(Path root) throws Exception {
		this.root = root;
		try (InputStream in = Files.newInputStream(root.resolve("app.properties"))) {
			app.load(in);
		}
		// Pages hold 2 entries unless app.properties sets pageSize, which is far fewer than Graph
		// returns, so most listings here span several pages.
		pageSize = Integer.parseInt(app.getProperty("pageSize", "2"));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "graph-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
	}

	/**
	 * Starts the stand-in on the data folder, listening on 127.0.0.2:443.
	 */
	public static GraphStandIn start(Path dataFolder) throws Exception {
		GraphStandIn standIn = new GraphStandIn(dataFolder);
		standIn.server.start();
		return standIn;
	}

	/**
	 * Copies a data folder, such as the sample, into an empty folder.
	 */
	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/graph/site");
		start(folder);
		System.out.println("Graph stand-in serves " + folder.toAbsolutePath() + " on https://graph.microsoft.com (127.0.0.2:443)");
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * How many file contents it has served.
	 */
	public int getDownloads() {
		return downloads.get();
	}

	/**
	 * The comment of the last check-in of a file, or null.
	 */
	public String getCheckinComment(String drive, String path) {
		return checkinComments.get(drive + "/" + path);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			if (path.startsWith("/v1.0/")) {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				Long expiry = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
				answer = expiry == null || expiry < Instant.now().getEpochSecond()
						? graphError(401, "InvalidAuthenticationToken", "Access token is empty or invalid.")
						: graph(method, path.substring(5), exchange.getRequestURI().getRawQuery(), query, body);
			} else if (path.startsWith("/upload/")) {
				answer = upload(path.substring(8), exchange.getRequestHeaders().getFirst("Content-Range"), body);
			} else {
				answer = signIn(path, query, form(new String(body, StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			answer = graphError(500, "generalException", String.valueOf(e));
		}
		if (answer.location() != null) {
			exchange.getResponseHeaders().set("Location", answer.location());
		}
		if (answer.contentType() != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.contentType());
		}
		boolean empty = answer.body().length == 0;
		exchange.sendResponseHeaders(answer.status(), empty ? -1 : answer.body().length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body());
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
			}
		}
		return values;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private Answer json(int status, JsonNode node) throws IOException {
		return new Answer(status, "application/json", json.writeValueAsBytes(node), null);
	}

	private Answer graphError(int status, String code, String message) {
		ObjectNode error = json.createObjectNode();
		error.putObject("error").put("code", code).put("message", message);
		return new Answer(status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private Answer signInError(int status, String error, String description) {
		ObjectNode node = json.createObjectNode().put("error", error).put("error_description", description);
		return new Answer(status, "application/json", node.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	// ---- sign-in ----

	private Answer signIn(String path, Map<String, String> query, Map<String, String> form) throws IOException {
		if (path.equals("/common/discovery/instance")) {
			ObjectNode node = json.createObjectNode().put("api-version", "1.1").put("tenant_discovery_endpoint",
					"https://login.microsoftonline.com/" + app.getProperty("tenant") + "/v2.0/.well-known/openid-configuration");
			ObjectNode metadata = node.putArray("metadata").addObject().put("preferred_network", "login.microsoftonline.com")
					.put("preferred_cache", "login.microsoftonline.com");
			metadata.putArray("aliases").add("login.microsoftonline.com");
			return json(200, node);
		}
		Matcher matcher = TOKEN.matcher(path);
		if (!matcher.matches()) {
			return signInError(404, "invalid_request", "Unknown endpoint " + path);
		}
		boolean authorize = matcher.group(2).equals("authorize");
		Map<String, String> request = authorize ? query : form;
		// Only the one tenant named in app.properties is accepted, so "common" or "organizations"
		// get invalid_tenant here, whereas the real sign-in endpoint accepts them.
		if (!app.getProperty("tenant").equals(matcher.group(1))) {
			return signInError(400, "invalid_tenant", "AADSTS90002: Tenant '" + matcher.group(1) + "' not found.");
		}
		if (!app.getProperty("clientId").equals(request.get("client_id"))) {
			return signInError(400, "unauthorized_client",
					"AADSTS700016: Application with identifier '" + request.get("client_id") + "' was not found in the directory.");
		}
		if (authorize) {
			String code = UUID.randomUUID().toString();
			codes.add(code);
			// Redirects at once with a fresh code and shows no sign-in page. It does not pass back
			// a state parameter or check redirect_uri. The Microsoft identity platform signs the
			// user in, returns state and rejects unregistered redirect URIs.
			return new Answer(302, null, new byte[0], request.get("redirect_uri") + "?code=" + code);
		}
		if (!app.getProperty("clientSecret").equals(request.get("client_secret"))) {
			return signInError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
		}
		String grant = String.valueOf(request.get("grant_type"));
		boolean delegated = grant.equals("authorization_code") || grant.equals("refresh_token");
		if (grant.equals("authorization_code") && !codes.remove(String.valueOf(request.get("code")))) {
			return signInError(400, "invalid_grant", "AADSTS70000: The provided authorization code is invalid or has expired.");
		}
		if (grant.equals("refresh_token") && !refreshTokens.contains(String.valueOf(request.get("refresh_token")))) {
			return signInError(400, "invalid_grant", "AADSTS9002313: The provided refresh token is invalid or has expired.");
		}
		if (!delegated && !grant.equals("client_credentials")) {
			return signInError(400, "unsupported_grant_type", "AADSTS70003: The grant type '" + grant + "' is not supported.");
		}
		String token = UUID.randomUUID().toString();
		// Access tokens are random UUIDs kept in memory with their expiry, not the signed JWTs
		// that the identity platform issues.
		accessTokens.put(token, Instant.now().getEpochSecond() + TOKEN_LIFETIME);
		ObjectNode node = json.createObjectNode().put("token_type", "Bearer").put("expires_in", TOKEN_LIFETIME)
				.put("ext_expires_in", TOKEN_LIFETIME).put("access_token", token);
		if (delegated) {
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.add(refreshToken);
			node.put("refresh_token", refreshToken).put("scope", request.get("scope"));
		}
		return json(200, node);
	}

	// ---- Graph ----

	private static String id(String name) {
		// Drive and item ids are the URL-safe Base64 of a name or path, so they change when an
		// item is renamed or moved. Graph ids are opaque and stay the same.
		return name.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
	}

	private static String fromId(String id) {
		return id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
	}

	private String siteId() {
		// The site id is a name-based UUID, whereas Graph site ids have the form "hostname,site
		// id,web id".
		return UUID.nameUUIDFromBytes((app.getProperty("hostName") + "/" + app.getProperty("siteName")).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static List<String> names(Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(f -> f.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().collect(Collectors.toList());
		}
	}

	private Answer graph(String method, String path, String rawQuery, Map<String, String> query, byte[] body) throws IOException {
		Matcher site = SITE.matcher(path);
		// Site names are matched regardless of case, as SharePoint does.
		if (site.matches()) {
			if (!site.group(1).equals(app.getProperty("hostName")) || !decode(site.group(2)).equalsIgnoreCase(app.getProperty("siteName"))) {
				return graphError(404, "itemNotFound", "Requested site could not be found");
			}
			return json(200, json.createObjectNode().put("id", siteId()).put("name", app.getProperty("siteName")));
		}
		String rest = path;
		Matcher prefix = SITE_PREFIX.matcher(path);
		if (prefix.matches()) {
			if (!prefix.group(1).equals(siteId())) {
				return graphError(404, "itemNotFound", "Requested site could not be found");
			}
			rest = prefix.group(2);
		}
		if (rest.equals("/drives") || rest.equals("/lists")) {
			boolean drives = rest.equals("/drives");
			List<ObjectNode> entries = new ArrayList<>();
			for (String name : names(root.resolve(rest.substring(1)))) {
				String entry = drives ? name : name.replaceFirst("\\.json$", "");
				entries.add(json.createObjectNode().put("id", id(entry)).put("name", entry).put("displayName", entry));
			}
			return page(entries, "name", path, rawQuery, query);
		}
		Matcher list = LIST.matcher(rest);
		if (list.matches()) {
			Path file = root.resolve("lists").resolve(fromId(list.group(1)) + ".json");
			if (list.group(1).equals("root") || !Files.isRegularFile(file)) {
				return graphError(404, "itemNotFound", "List does not exist.");
			}
			boolean columns = list.group(2).equals("columns");
			List<ObjectNode> entries = new ArrayList<>();
			json.readTree(file.toFile()).get(columns ? "columns" : "items").forEach(n -> entries.add(((ObjectNode) n.deepCopy())));
			if (columns) {
				// Column ids keep the list's own column order.
				entries.forEach(n -> n.put("id", String.format("column-%04d", entries.indexOf(n))));
			}
			entries.sort(Comparator.comparing(n -> n.get("id").asText()));
			return page(entries, "id", path, rawQuery, query);
		}
		Matcher children = CHILDREN.matcher(rest);
		Matcher item = ITEM_PATH.matcher(rest);
		String drive = children.matches() ? fromId(children.group(1)) : item.matches() ? fromId(item.group(1)) : null;
		if (drive == null) {
			return graphError(400, "invalidRequest", "Unsupported request " + method + " " + path);
		}
		Path driveFolder = root.resolve("drives").resolve(drive);
		if (drive.isEmpty() || !Files.isDirectory(driveFolder)) {
			return graphError(404, "itemNotFound", "The drive could not be found.");
		}
		if (children.matches()) {
			String folder = children.group(2) == null ? "" : fromId(children.group(2));
			if (!Files.isDirectory(driveFolder.resolve(folder))) {
				return graphError(404, "itemNotFound", "The resource could not be found.");
			}
			List<ObjectNode> entries = new ArrayList<>();
			for (String name : names(driveFolder.resolve(folder))) {
				entries.add(item(driveFolder, folder.isEmpty() ? name : folder + "/" + name));
			}
			return page(entries, "name", path, rawQuery, query);
		}
		String relative = decode(item.group(2)).replaceFirst("^/+", "");
		String action = item.group(3) == null ? "" : item.group(3);
		Path file = driveFolder.resolve(relative);
		boolean write = !method.equals("GET");
		if (write && drive.equals(app.getProperty("readOnlyDrive"))) {
			return graphError(403, "accessDenied", "Access denied");
		}
		if (action.equals("/microsoft.graph.createUploadSession")) {
			String conflict = json.readTree(body).path("item").path("@microsoft.graph.conflictBehavior").asText("replace");
			if (Files.exists(file) && conflict.equals("fail")) {
				return graphError(409, "nameAlreadyExists", "The specified item name already exists.");
			}
			String session = UUID.randomUUID().toString();
			uploads.put(session, file);
			ObjectNode node = json.createObjectNode().put("uploadUrl", GRAPH + "/upload/" + session)
					.put("expirationDateTime", Instant.now().plus(1, ChronoUnit.HOURS).toString());
			node.putArray("nextExpectedRanges").add("0-");
			return json(200, node);
		}
		if (!Files.exists(file)) {
			return graphError(404, "itemNotFound", "The resource could not be found.");
		}
		String key = drive + "/" + relative;
		switch (method + " " + action) {
			case "GET ":
				return json(200, item(driveFolder, relative));
			case "GET /content":
				downloads.incrementAndGet();
				// Sends the bytes directly with 200, whereas Graph answers GET /content with a 302
				// redirect to a pre-authenticated download URL.
				return new Answer(200, "application/octet-stream", Files.readAllBytes(file), null);
			case "DELETE ":
				// Deletes at once and for good, including a folder's contents, whereas Graph moves
				// a deleted item to the recycle bin.
				try (Stream<Path> all = Files.walk(file)) {
					for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
						Files.delete(p);
					}
				}
				return new Answer(204, null, new byte[0], null);
			case "POST /microsoft.graph.checkout":
				checkedOut.add(key);
				return new Answer(204, null, new byte[0], null);
			case "POST /microsoft.graph.checkin":
				checkedOut.remove(key);
				checkinComments.put(key, json.readTree(body).path("comment").asText());
				return new Answer(204, null, new byte[0], null);
			default:
				return graphError(400, "invalidRequest", "Unsupported request " + method + " " + path);
		}
	}

	private ObjectNode item(Path driveFolder, String relative) throws IOException {
		File file = driveFolder.resolve(relative).toFile();
		ObjectNode node = json.createObjectNode().put("id", id(relative)).put("name", file.getName())
				.put("size", file.isDirectory() ? 0 : file.length())
				.put("lastModifiedDateTime", Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString());
		if (file.isDirectory()) {
			node.putObject("folder").put("childCount", names(file.toPath()).size());
		} else {
			// Every file is reported as application/octet-stream, whereas Graph gives the file's
			// own MIME type.
			node.putObject("file").put("mimeType", "application/octet-stream");
		}
		return node;
	}

	/**
	 * One page of the entries, sorted by the key: those after $skiptoken, with a link to the next.
	 */
	private Answer page(List<ObjectNode> entries, String key, String path, String rawQuery, Map<String, String> query) throws IOException {
		String after = query.get("$skiptoken");
		// The skip token is the plain key of the last entry served, compared as text, whereas
		// Graph skip tokens are opaque.
		List<ObjectNode> rest = entries.stream().filter(n -> after == null || n.get(key).asText().compareTo(after) > 0)
				.collect(Collectors.toList());
		ObjectNode node = json.createObjectNode();
		ArrayNode value = node.putArray("value");
		rest.stream().limit(pageSize).forEach(value::add);
		if (rest.size() > pageSize) {
			String others = rawQuery == null ? "" : Stream.of(rawQuery.split("&"))
					.filter(p -> !decode(p).startsWith("$skiptoken=")).map(p -> p + "&").collect(Collectors.joining());
			String last = rest.get(pageSize - 1).get(key).asText();
			node.put("@odata.nextLink", GRAPH + "/v1.0" + path + "?" + others + "$skiptoken=" + URLEncoder.encode(last, StandardCharsets.UTF_8));
		}
		return json(200, node);
	}

	/**
	 * A chunk of an upload session. The check-out drive refuses to replace a file that is not checked out.
	 */
	private Answer upload(String session, String contentRange, byte[] body) throws IOException {
		Path file = uploads.get(session);
		if (file == null || contentRange == null) {
			return graphError(404, "itemNotFound", "The upload session could not be found.");
		}
		Path driveFolder = file;
		while (!driveFolder.getParent().getFileName().toString().equals("drives")) {
			driveFolder = driveFolder.getParent();
		}
		String drive = driveFolder.getFileName().toString();
		String relative = driveFolder.relativize(file).toString().replace(File.separatorChar, '/');
		if (drive.equals(app.getProperty("checkoutDrive")) && Files.exists(file) && !checkedOut.contains(drive + "/" + relative)) {
			uploads.remove(session);
			return graphError(423, "resourceLocked", "The file is checked in; check it out before you change it.");
		}
		Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
		if (!range.matches()) {
			return graphError(400, "invalidRange", "Bad Content-Range " + contentRange);
		}
		long start = Long.parseLong(range.group(1));
		long end = Long.parseLong(range.group(2));
		Path part = file.resolveSibling("." + file.getFileName() + "." + session + ".part");
		Files.createDirectories(file.getParent());
		try (RandomAccessFile out = new RandomAccessFile(part.toFile(), "rw")) {
			out.seek(start);
			out.write(body);
		}
		if (end + 1 < Long.parseLong(range.group(3))) {
			ObjectNode node = json.createObjectNode().put("expirationDateTime", Instant.now().plus(1, ChronoUnit.HOURS).toString());
			node.putArray("nextExpectedRanges").add((end + 1) + "-");
			return json(202, node);
		}
		uploads.remove(session);
		Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
		// Always answers 201, whereas Graph answers 201 for a new file and 200 for a replaced one.
		return json(201, item(driveFolder, relative));
	}
}

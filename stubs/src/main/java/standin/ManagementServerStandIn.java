// A stand-in of the management server that commands agents, not the real server: one small HTTP server on loopback.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Answers registration/heartbeat, security event batch, reporting event and auth token requests on
 * 127.0.0.1. Run with main (the port from standin.port, control lines on standard input), or build one
 * in-process with a port (0 picks a free one), start() and stop() it.
 */
public class ManagementServerStandIn {

	private final ObjectMapper mapper = new ObjectMapper();
	private final int port;
	private HttpServer server;

	private volatile boolean securityEnabled = true;
	private volatile boolean blockingEnabled = true;
	private volatile boolean shutdown = false;
	private volatile String policyFile;
	private final String authUser = "agent";
	private volatile String authPassword = "agent-password";
	private volatile long tokenExpiresSec = 3600;
	private volatile long maxEventBytes = 1000000;
	private final Queue<String> pendingCommands = new ConcurrentLinkedQueue<>();

	private final Map<String, String> nodeUUIDs = new ConcurrentHashMap<>();
	// node name -> modification time of the policy file last sent to it
	private final Map<String, Long> policySent = new ConcurrentHashMap<>();
	// issued access token -> expiry (ms), and issued refresh tokens
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();

	private final List<JsonNode> requests = new CopyOnWriteArrayList<>();
	private final List<JsonNode> events = new CopyOnWriteArrayList<>();
	private final List<JsonNode> reports = new CopyOnWriteArrayList<>();
	private final List<String> requestResponses = new CopyOnWriteArrayList<>();

	public ManagementServerStandIn(int port) { this.port = port; }

	public static void main(String[] args) throws Exception {
		ManagementServerStandIn standIn = new ManagementServerStandIn(Integer.parseInt(System.getProperty("standin.port", "8090")));
		standIn.start();
		// control lines; the server keeps running after standard input ends
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1].trim() : "";
			switch (words[0]) {
				case "security_enabled": standIn.setSecurityEnabled(Boolean.parseBoolean(arg)); break;
				case "blocking_enabled": standIn.setBlockingEnabled(Boolean.parseBoolean(arg)); break;
				case "policy": standIn.setPolicyFile(arg.isEmpty() ? null : arg); break;
				case "command": standIn.addCommand(arg); break;
				case "shutdown": standIn.setShutdown(true); break;
				case "": continue;
				default: print("Unknown control line: " + line); continue;
			}
			print("Control: " + line.trim());
		}
	}

	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/argento/v1/agent", exchange -> handle(exchange, this::agent));
		server.createContext("/argento/v1/events", exchange -> handle(exchange, this::events));
		server.createContext("/argento/v1/reports", exchange -> handle(exchange, this::reports));
		server.createContext("/argento/v1/auth/token", exchange -> handle(exchange, this::token));
		server.start();
		print("Management server stand-in listening on http://127.0.0.1:" + getPort() + "/argento/v1/ (security_enabled "
				+ securityEnabled + ", blocking_enabled " + blockingEnabled + ", policy " + policyFile + ")");
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	private interface Endpoint { // answers {HTTP status, JSON}
		Object[] answer(byte[] body) throws Exception;
	}

	private void handle(HttpExchange exchange, Endpoint endpoint) {
		try (exchange) {
			Object[] result;
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && !exchange.getHttpContext().getPath().endsWith("/token") && !isIssuedToken(authorization)) {
				print("Refused " + exchange.getRequestURI() + ": token not issued here or expired");
				result = new Object[] {401, error("invalid_token", "The access token was not issued here or has expired")};
			} else {
				try {
					result = endpoint.answer(body);
				} catch (Exception e) {
					result = new Object[] {400, error("bad_request", e.toString())};
				}
			}
			byte[] answer = result[1].toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders((Integer) result[0], answer.length);
			exchange.getResponseBody().write(answer);
		} catch (Exception e) {
			print("Error answering " + exchange.getRequestURI() + ": " + e);
		}
	}

	private boolean isIssuedToken(String authorization) {
		if (!authorization.startsWith("Bearer ")) return false;
		Long expiry = accessTokens.get(authorization.substring(7).trim());
		return expiry != null && System.currentTimeMillis() < expiry;
	}

	private Object[] agent(byte[] body) throws Exception {
		JsonNode request = mapper.readTree(body);
		requests.add(request);
		String nodeName = text(request, "node_name");
		ObjectNode answer = mapper.createObjectNode();
		List<String> missing = new ArrayList<>();
		for (String field : new String[] {"account_name", "account_access_key"}) {
			String value = text(request, field);
			if (value == null || value.isEmpty() || value.equals("undefined")) missing.add(field);
		}
		if (request.path("request_response").isArray()) {
			for (JsonNode line : request.path("request_response")) {
				requestResponses.add(line.asText());
				print("request_response from " + nodeName + ": " + line.asText());
			}
		}
		if (!missing.isEmpty()) {
			print("Refused request of node " + nodeName + ": missing " + String.join(", ", missing));
			answer.put("is_error", true).put("response", "Missing or undefined " + String.join(", ", missing));
			return new Object[] {200, answer};
		}
		String uuid = nodeUUIDs.computeIfAbsent(nodeName, name -> UUID.randomUUID().toString());
		boolean isRegistration = !uuid.equals(text(request, "node_uuid"));
		answer.put("is_error", false).put("response", "").put("node_uuid", uuid).put("shutdown", shutdown)
				.put("security_enabled", securityEnabled).put("blocking_enabled", blockingEnabled).put("has_policy_content", false);
		String policy = policyFile;
		if (policy != null) {
			File file = new File(policy);
			Long lastSent = policySent.get(nodeName);
			if (!file.isFile()) {
				print("Policy file " + policy + " not found");
			} else if (request.path("force_update").asBoolean() || lastSent == null || lastSent != file.lastModified()) {
				answer.put("has_policy_content", true).put("policy_file_content", Files.readString(file.toPath()));
				policySent.put(nodeName, file.lastModified());
			}
		}
		List<String> commands = new ArrayList<>();
		for (String command; (command = pendingCommands.poll()) != null; ) commands.add(command);
		if (!commands.isEmpty()) answer.set("request_commands", mapper.valueToTree(commands));
		print((isRegistration ? "Registration" : "Heartbeat") + " of node " + nodeName + " (tier " + text(request, "tier_name")
				+ ", application " + text(request, "application_name") + "), uuid " + uuid + ", policy sent "
				+ answer.get("has_policy_content").asBoolean() + ", commands " + commands);
		return new Object[] {200, answer};
	}

	private Object[] events(byte[] body) {
		if (body.length > maxEventBytes) return eventResponse("Request size exceeds allowed limit");
		JsonNode batch = jsonObject(body);
		if (batch == null) return eventResponse("Unable to parse JSON payload");
		for (JsonNode event : batch.path("security_event_batch_list")) {
			events.add(event);
			print("Event: " + event);
		}
		return eventResponse("");
	}

	private Object[] reports(byte[] body) {
		JsonNode report = jsonObject(body);
		if (report == null) return eventResponse("Unable to parse JSON payload");
		reports.add(report);
		StringBuilder sizes = new StringBuilder();
		for (Map.Entry<String, JsonNode> field : report.properties()) {
			if (field.getValue().isContainerNode()) sizes.append(", " + field.getKey() + " " + field.getValue().size());
		}
		print("Report " + text(report, "id") + " fragment " + report.path("fragment_index").asLong() + "/"
				+ report.path("max_fragments").asLong() + ", is_done " + report.path("is_done").asBoolean() + sizes);
		return eventResponse("");
	}

	private Object[] token(byte[] body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String grant = form.get("grant_type");
		boolean ok;
		if ("password".equals(grant)) {
			ok = authUser.equals(form.get("username")) && authPassword.equals(form.get("password"));
		} else if ("refresh_token".equals(grant)) {
			ok = form.get("refresh_token") != null && refreshTokens.remove(form.get("refresh_token")) != null;
		} else {
			ok = false;
		}
		if (!ok) {
			print("Token refused, grant_type " + grant);
			return new Object[] {401, error("invalid_grant", "Wrong user, password or refresh token")};
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, System.currentTimeMillis() + tokenExpiresSec * 1000L);
		refreshTokens.put(refresh, true);
		print("Token issued, grant_type " + grant);
		ObjectNode answer = mapper.createObjectNode().put("access_token", access).put("refresh_token", refresh)
				.put("token_type", "Bearer").put("expires_in", tokenExpiresSec);
		return new Object[] {200, answer};
	}

	/** The body as a JSON object, or null when it is not one. */
	private JsonNode jsonObject(byte[] body) {
		try {
			JsonNode node = mapper.readTree(body);
			return node != null && node.isObject() ? node : null;
		} catch (Exception e) {
			return null;
		}
	}

	private Object[] eventResponse(String response) {
		if (!response.isEmpty()) print("Event answer: " + response);
		return new Object[] {200, mapper.createObjectNode().put("is_error", false).put("response", response)};
	}

	private ObjectNode error(String error, String description) {
		return mapper.createObjectNode().put("error", error).put("error_description", description);
	}

	private static String text(JsonNode node, String field) {
		JsonNode value = node.get(field);
		return value == null || value.isNull() ? null : value.asText();
	}

	private static void print(String line) {
		System.out.println("[management-standin] " + line);
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	public void setSecurityEnabled(boolean securityEnabled) { this.securityEnabled = securityEnabled; }
	public void setBlockingEnabled(boolean blockingEnabled) { this.blockingEnabled = blockingEnabled; }
	public void setShutdown(boolean shutdown) { this.shutdown = shutdown; }
	public void setPolicyFile(String policyFile) { this.policyFile = policyFile; }
	/** Sent once, in the next answer to /agent. */
	public void addCommand(String command) { pendingCommands.add(command); }
	public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
	public void setTokenExpiresSec(long tokenExpiresSec) { this.tokenExpiresSec = tokenExpiresSec; }
	public void setMaxEventBytes(long maxEventBytes) { this.maxEventBytes = maxEventBytes; }
	public List<JsonNode> getRequests() { return requests; }
	public List<JsonNode> getEvents() { return events; }
	public List<JsonNode> getReports() { return reports; }
	public List<String> getRequestResponses() { return requestResponses; }
	public Map<String, String> getNodeUUIDs() { return nodeUUIDs; }
}

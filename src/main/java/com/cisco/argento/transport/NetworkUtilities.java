/*
 * Sends every Management Server HTTP call through one request path, and sends UDP beacons.
 * genericHTTPRequest can gzip the body, adds a bearer token from AuthUtilities when the policy
 * asks for one, and routes through the host's HTTP proxy when there is one. It returns the body of
 * a 2xx answer, or null with a reason appended to the caller's StringBuilder. The atomic counters
 * and lastHttpError are shared by all calling threads; the counters only grow and the getters
 * expose them. A 401 or 403 to a request that carried a token makes AuthUtilities clear it.
 */
package com.cisco.argento.transport;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP requests to the Management Server (registration, heartbeats, events, reports, auth tokens) and UDP
 * beacons, with the counters the heartbeat reports.
 */
public class NetworkUtilities {

	/**
	 * Used for both the connect timeout and the read timeout, so each gets 10 seconds on its own.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final AuthUtilities authUtilities;

	/**
	 * Counts the attempts that got past the unit-test and token checks, whether or not they later
	 * fail.
	 */
	private final AtomicLong httpRequests = new AtomicLong();
	private final AtomicLong httpRequestBytes = new AtomicLong();
	/**
	 * The largest single body sent, measured after gzip; accumulateAndGet keeps a larger value
	 * from being lost when requests run at the same time.
	 */
	private final AtomicLong httpRequestBytesMax = new AtomicLong();
	private final AtomicLong httpResponseBytes = new AtomicLong();
	/**
	 * Counts non-2xx answers and thrown exceptions; a missing token is counted only in
	 * httpNoTokenErrors.
	 */
	private final AtomicLong httpErrors = new AtomicLong();
	private final AtomicLong httpBadTokenErrors = new AtomicLong();
	private final AtomicLong httpNoTokenErrors = new AtomicLong();
	/**
	 * Holds the reason from the latest fail call; the unit-testing refusal does not set it.
	 */
	private volatile String lastHttpError;

	public NetworkUtilities(MTAgentTenantAPI mtAgentTenantAPI, AuthUtilities authUtilities) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.authUtilities = authUtilities;
	}

	public byte[] genericHTTPRequest(boolean gzip, String url, String purpose, String method, String contentType,
			byte[] payload, StringBuilder errors) {
		return genericHTTPRequest(gzip, false, false, url, purpose, method, contentType, payload, errors);
	}

	/**
	 * Returns the response body, or null with the reason appended to errors. A request that is not itself an
	 * auth request carries the auth service's bearer token when the policy makes the Management Server an auth
	 * service. While unit testing no call is made unless forceForUT.
	 */
	public byte[] genericHTTPRequest(boolean gzip, boolean isAuthRequest, boolean forceForUT, String url,
			String purpose, String method, String contentType, byte[] payload, StringBuilder errors) {
		// This refusal bypasses fail, so no counter moves and lastHttpError stays as it was.
		if (mtAgentTenantAPI.isUnitTesting() && !forceForUT) {
			errors.append(purpose + ": no HTTP call to " + url + " while unit testing");
			return null;
		}
		String token = null;
		// Requests marked isAuthRequest never look for a token, and neither do on-prem basic
		// setups.
		if (!isAuthRequest && AgentPolicy.getPolicy().isManagementServerIsAuthService() && !AgentPolicy.isOnPremDoBasic()) {
			token = authUtilities.getCurrentAccessToken();
			if (token == null) {
				httpNoTokenErrors.incrementAndGet();
				return fail(errors, purpose + ": no auth service token to send to " + url, false);
			}
		}
		HttpURLConnection conn = null;
		try {
			// Counted before the connection opens, so requests that then throw are still included.
			httpRequests.incrementAndGet();
			// only a proxy the host took: with a bad port, BootstrapLoadHandler never handed it on
			if (mtAgentTenantAPI.isHttpProxy()) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(BootstrapLoadHandler.getAppDProxyHost(),
						Integer.parseInt(BootstrapLoadHandler.getAppDProxyPort())));
				conn = (HttpURLConnection) new URL(url).openConnection(proxy);
				String proxyUser = BootstrapLoadHandler.getAppDProxyUser();
				if (proxyUser != null) {
					// The credentials are user:password in UTF-8, Base64-encoded; a null password
					// becomes empty, so user u with no password sends the encoding of "u:".
					conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(proxyUser + ":" + Objects.toString(BootstrapLoadHandler.getAppDProxyPassword(), "")).getBytes(StandardCharsets.UTF_8)));
				}
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
			}
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
			if (payload != null) {
				// The whole body is compressed in memory, and the byte counters below record the
				// compressed size.
				byte[] body = gzip ? gzip(payload) : payload;
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				if (gzip) conn.setRequestProperty("Content-Encoding", "gzip");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
				// Reached only after the write succeeds, so a failed upload adds nothing to the
				// byte counters.
				httpRequestBytes.addAndGet(body.length);
				httpRequestBytesMax.accumulateAndGet(body.length, Math::max);
			}
			int status = conn.getResponseCode();
			// For a non-2xx status the error stream carries the server's message into the reason;
			// that stream may be null, which gives an empty body.
			InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
			byte[] response = in == null ? new byte[0] : readAll(in);
			httpResponseBytes.addAndGet(response.length);
			if (status >= 200 && status < 300) return response;
			// Only a token this call sent is cleared; a 401 to a request without a token leaves
			// the auth state alone.
			if (token != null && (status == 401 || status == 403)) {
				httpBadTokenErrors.incrementAndGet();
				authUtilities.clearAuthServiceToken();
			}
			// For example, purpose register, status 404 and body nope give "register: HTTP 404
			// from <url>: nope".
			return fail(errors, purpose + ": HTTP " + status + " from " + url + ": "
					+ new String(response, StandardCharsets.UTF_8), true);
		} catch (Exception e) {
			return fail(errors, purpose + ": request to " + url + " failed: " + e, true);
		} finally {
			// Runs on every path once a connection was opened, including after a 2xx return.
			if (conn != null) conn.disconnect();
		}
	}

	private byte[] fail(StringBuilder errors, String reason, boolean isHttpError) {
		if (isHttpError) httpErrors.incrementAndGet();
		lastHttpError = reason;
		errors.append(reason);
		return null;
	}

	/**
	 * Closing the stream in the try-with-resources writes the gzip trailer; reading the bytes
	 * before it would give a truncated stream.
	 */
	private static byte[] gzip(byte[] payload) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(payload);
		}
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try (in) {
			return in.readAllBytes();
		}
	}

	/**
	 * Sends one datagram; errors are logged, not thrown.
	 */
	public void genericUDPRequest(String address, int port, String msg, boolean log) {
		// Each message gets a new socket on an ephemeral port, which is closed afterwards.
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
			// getByName may resolve a host name; an unknown host lands in the catch below.
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(address), port));
			if (log) mtAgentTenantAPI.log("Sent UDP message to " + address + ":" + port + ": " + msg);
		} catch (Exception e) {
			// Failures are logged whatever the log flag says.
			mtAgentTenantAPI.logError("Unable to send UDP message to " + address + ":" + port + ", Error: " + e);
		}
	}

	public long getHttpRequests() {
		return httpRequests.get();
	}

	public long getHttpRequestBytes() {
		return httpRequestBytes.get();
	}

	public long getHttpRequestBytesMax() {
		return httpRequestBytesMax.get();
	}

	public long getHttpResponseBytes() {
		return httpResponseBytes.get();
	}

	public long getHttpErrors() {
		return httpErrors.get();
	}

	public long getHttpBadTokenErrors() {
		return httpBadTokenErrors.get();
	}

	public long getHttpNoTokenErrors() {
		return httpNoTokenErrors.get();
	}

	public String getLastHttpError() {
		return lastHttpError;
	}
}

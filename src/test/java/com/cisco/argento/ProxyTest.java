/*
 * Checks that the agent's traffic to the management server goes through an authenticating HTTP
 * proxy. An in-process HttpServer acts as the proxy: it answers 407 to any request without the
 * expected Proxy-Authorization header; otherwise it records the path and forwards the method,
 * three headers and the body straight to the target, then relays the status and body back. The
 * proxy settings are system properties set before the agent starts, with the password read from a
 * file, so the agent registers and sends its events through the proxy.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.perform;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ProxyTest {

	@Test
	void registersThroughTheProxyWithItsCredentials() throws Exception {
		// a proxy that refuses requests without Basic credentials of proxy-user:proxy-secret
		List<String> forwarded = new CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			try (exchange) {
				// Only this exact header value passes; any other value or a missing header gets a
				// 407 with no body (length -1).
				if (!"Basic cHJveHktdXNlcjpwcm94eS1zZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
					exchange.sendResponseHeaders(407, -1);
					return;
				}
				// A proxied request carries the absolute target URL, so the request URI holds the
				// full address and its path shows which endpoint was called.
				forwarded.add(exchange.getRequestURI().getPath());
				// NO_PROXY sends the forwarded call straight to the target, not back through a
				// proxy.
				HttpURLConnection conn = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
				conn.setRequestMethod(exchange.getRequestMethod());
				for (String header : new String[] {"Content-Type", "Content-Encoding", "Authorization"}) {
					if (exchange.getRequestHeaders().containsKey(header)) conn.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
				}
				byte[] body = exchange.getRequestBody().readAllBytes();
				if (body.length > 0) {
					conn.setDoOutput(true);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(body);
					}
				}
				// Below 400 the answer is in the input stream; from 400 up it is in the error
				// stream, where getInputStream would throw.
				byte[] answer = (conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
				exchange.sendResponseHeaders(conn.getResponseCode(), answer.length);
				exchange.getResponseBody().write(answer);
			}
		});
		proxy.start();
		Path passwordFile = Files.createDirectories(Path.of("target", "test-agent")).resolve("proxy-password");
		Files.writeString(passwordFile, "proxy-secret\n");
		System.setProperty("appdynamics.http.proxyHost", "127.0.0.1");
		System.setProperty("appdynamics.http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
		System.setProperty("appdynamics.http.proxyUser", "proxy-user");
		System.setProperty("appdynamics.http.proxyPasswordFile", passwordFile.toString());
		System.setProperty("appdynamics.http.preemptiveProxyAuth", "true");

		AgentTestSupport.start("proxy", "{}");
		perform("read /dev/null");
		// Events are sent only after the agent has registered, so waiting for the events path is
		// enough before checking the agent path.
		await("an event batch through the proxy", () -> forwarded.contains("/argento/v1/events"));
		assertTrue(forwarded.contains("/argento/v1/agent"));
	}
}

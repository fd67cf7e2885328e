package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.perform;
import static com.cisco.argento.AgentTestSupport.server;
import static com.cisco.argento.AgentTestSupport.serverEventHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.methodhandlers.SocketAcceptMethodHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: the counters asserted as exactly 1 start from zero only in the first tests,
 * and test 6 switches blocking off for the whole agent, so any blocked answer expected earlier
 * would fail if it ran first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HandlersTest {

	/**
	 * Set once in start and shared by every test; file is a plain file that no rule matches.
	 */
	static String file;
	/**
	 * Its name matches the *blocked-secret* read rule, so reading it is blocked.
	 */
	static String blockedFile;
	/**
	 * Taken from the agent's container so the tests can read its blocked-transaction counters.
	 */
	static EventProcessor eventProcessor;

	@BeforeAll
	static void start() throws Exception {
		// Integer is listed among the ignored serialization classes, so deserializing one passes
		// in test 5, while java.util.Date is not and is blocked.
		AgentTestSupport.start("handlers", "{\"permission_rules\":[{\"type\":\"java.io.FilePermission\",\"name\":\"*blocked-secret*\","
				+ "\"actions\":\"read\",\"block\":true},{\"type\":\"java.io.FilePermission\",\"name\":\"*blocked-program*\","
				+ "\"actions\":\"execute\",\"block\":true}],\"blocked_addresses\":[\"127.0.0.2\"],"
				+ "\"serialization\":{\"block\":true,\"ignore_classes\":[\"java.lang.Number\",\"java.lang.Integer\"]}}");
		// "plain" is 5 bytes long, which is where "allowed: 5 bytes" below comes from.
		file = Files.writeString(AgentTestSupport.workDir.resolve("plain.txt"), "plain").toString();
		blockedFile = Files.writeString(AgentTestSupport.workDir.resolve("blocked-secret.txt"), "secret").toString();
		eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
	}

	@Test
	@Order(1)
	void filePermissionsAreReportedAndABlockedPathThrows() throws Exception {
		assertEquals("allowed: 5 bytes", perform("read " + file));
		assertEquals("allowed: appended a line", perform("write " + file));
		assertTrue(perform("read " + blockedFile).startsWith("blocked: "));
		// A blocked call is still reported; its event carries "blocked":true, which the two
		// allowed events lack in this check.
		await("the file events", () -> serverEventHas("\"permission_name\":\"" + file + "\",\"permission_actions\":\"read\"")
				&& serverEventHas("\"permission_name\":\"" + file + "\",\"permission_actions\":\"write\"")
				&& serverEventHas("\"permission_name\":\"" + blockedFile + "\",\"permission_actions\":\"read\",\"blocked\":true"));
		// Of the three calls, only the read of blockedFile was blocked, so the permission-policy
		// counter stands at exactly 1.
		assertEquals(1, eventProcessor.getBlockedTransactionBasedOnPermissionPolicy());
	}

	@Test
	@Order(2)
	void socketPermissionsForConnectResolveAndListenButNotTheServersPort() throws Exception {
		assertTrue(perform("connect 127.0.0.1 " + server.getPort()).startsWith("allowed: connected"));
		// The reserved .invalid domain never resolves, so the handler only gets as far as the
		// resolve check.
		assertTrue(perform("connect no-such-host.invalid 80").startsWith("allowed: resolve checked"));
		int serverPort;
		// Binding port 0 and closing the socket yields a port that was free a moment ago; it is
		// then declared as the application server's own port through mtagent.server.port, which
		// the host API reads.
		try (ServerSocket free = new ServerSocket(0)) {
			serverPort = free.getLocalPort();
		}
		System.setProperty("mtagent.server.port", Integer.toString(serverPort));
		assertTrue(perform("listen 0").startsWith("allowed"));
		// Listening on the server's own port is allowed but must not be learned, which the check
		// on the learned event map below proves.
		assertTrue(perform("listen " + serverPort).startsWith("allowed"));
		await("the socket events", () -> serverEventHas("\"permission_name\":\"127.0.0.1\",\"permission_actions\":\"connect,resolve\"")
				&& serverEventHas("\"permission_name\":\"no-such-host.invalid\",\"permission_actions\":\"resolve\"")
				&& serverEventHas("\"permission_name\":\"localhost:0\",\"permission_actions\":\"listen,resolve\""));
		assertFalse(ArgentoPicoContainer.getInstance(LearnedEventUtils.class).getLearnedEventMap().keySet().stream()
				.anyMatch(key -> key.contains("localhost:" + serverPort)));
	}

	@Test
	@Order(3)
	void processExecutionCarriesTheCommandLineAndDirectoryAndABlockedProgramThrows() throws Exception {
		assertEquals("allowed: exit code 0", perform("exec echo from-the-test"));
		assertTrue(perform("exec blocked-program").startsWith("blocked: "));
		// The execute event must carry both the command line and the working directory, taken here
		// as the absolute path of ".".
		await("the execute event", () -> serverEventHas("\"permission_actions\":\"execute\"", "echo from-the-test",
				new java.io.File(".").getAbsolutePath()));
	}

	@Test
	@Order(4)
	void connectionsAreRecordedAndABlockedAddressIsClosedAndRefused() throws Exception {
		String url = "http://127.0.0.1:" + server.getPort() + "/from-the-test";
		// The connect with a URL gives the outbound connection event that carries the url field
		// checked below.
		assertTrue(perform("connect 127.0.0.1 " + server.getPort() + " url " + url).startsWith("allowed"));
		assertTrue(perform("connect 127.0.0.1 " + server.getPort()).startsWith("allowed"));
		assertTrue(perform("accept 0").startsWith("allowed"));
		// The accept handler is called directly with the result of a non-blocking accept on a
		// channel with no pending connection; the test only passes if handlerExit copes with that
		// null return value.
		try (ServerSocketChannel channel = ServerSocketChannel.open()) {
			channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).configureBlocking(false);
			// no connection is pending, so the non-blocking accept returns null
			ArgentoPicoContainer.getInstance(SocketAcceptMethodHandler.class).handlerExit(channel.accept(), channel, new Object[0],
					"sun.nio.ch.ServerSocketChannelImpl", "accept", "()Ljava/nio/channels/SocketChannel;", "accept");
		}
		// A real listener on the blocked address, with a backlog of 5, so the agent's refusal can
		// be seen from the accepting side.
		try (ServerSocket blocked = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
			assertTrue(perform("connect 127.0.0.2 " + blocked.getLocalPort()).startsWith("blocked: Unauthorized client connection"));
			// Bounds the accept at 5 seconds, so a connection that never arrives fails the test
			// instead of hanging it.
			blocked.setSoTimeout(5000);
			try (Socket refused = blocked.accept()) {
				// The accepted socket reads end of stream at once: the agent closed the blocked
				// connection without sending anything.
				assertEquals(-1, refused.getInputStream().read());
			}
		}
		assertEquals(1, eventProcessor.getBlockedTransactionBasedOnSocketConnectionPolicy());
		await("the connection events", () -> serverEventHas("\"SocketConnection\"", "\"url\":\"" + url + "\"", "outbound")
				&& serverEventHas("\"SocketConnection\"", "inbound"));
		// Two connections went to the same port, one with the URL and one without, yet the URL
		// must be recorded on exactly one connection.
		assertEquals(1, SocketConnectionEvent.getSocketConnectionsMap().values().stream().filter(connection -> url.equals(connection.url)).count());
	}

	@Test
	@Order(5)
	void deserializedClassesAreReportedAndBlockedUnlessIgnored() throws Exception {
		assertEquals("allowed: read back java.lang.Integer", perform("deserialize java.lang.Integer"));
		assertEquals("blocked: Blocking serialized class java.util.Date", perform("deserialize java.util.Date"));
		await("the serialization event", () -> serverEventHas("UnsafeSerializable", "java.util.Date"));
		// An ignored class must not give an UnsafeSerializable event, although the Date event
		// above did arrive.
		assertFalse(serverEventHas("UnsafeSerializable", "java.lang.Integer"));
	}

	@Test
	@Order(6)
	void withBlockingOffInTheServerTheSameCallsAreOnlyRecorded() throws Exception {
		// Blocking turned off in the management server reaches the agent only through a later
		// server answer, so the test waits until AgentPolicy shows it before calling again.
		server.setBlockingEnabled(false);
		await("blocking off", () -> !AgentPolicy.isAllowRuntimeBlocking());
		// The new name still matches *blocked-secret*, and "secret" is 6 bytes, so an allowed read
		// proves that the rule no longer blocks.
		String anotherBlockedFile = Files.writeString(AgentTestSupport.workDir.resolve("blocked-secret-2.txt"), "secret").toString();
		assertEquals("allowed: 6 bytes", perform("read " + anotherBlockedFile));
		assertEquals("allowed: read back java.util.Date", perform("deserialize java.util.Date"));
		// The call is still reported, now with "blocked":false.
		await("the unblocked event", () -> serverEventHas("\"permission_name\":\"" + anotherBlockedFile + "\",\"permission_actions\":\"read\",\"blocked\":false"));
	}
}

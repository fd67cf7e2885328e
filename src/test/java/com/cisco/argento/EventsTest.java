/*
 * Drives security events through a running agent and checks what reaches the test server. The
 * policy sends a batch only when it holds three events, so each test ends transactions in threes.
 * The policy also limits the retransmission queue to two events and learned events to twenty, and
 * it sends UDP beacons to a loopback socket this class owns. The tests run in @Order sequence and
 * share the server, the current batch and the counters, so later checks assume that earlier ones
 * passed.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.perform;
import static com.cisco.argento.AgentTestSupport.server;
import static com.cisco.argento.AgentTestSupport.serverEventHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.test.AgentReportAndEventTestMetrics;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.server.DiagnosticsServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ManagementServerStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventsTest {

	/**
	 * Bound in a static initializer so its port exists before start writes the policy; checked
	 * exceptions are wrapped because an initializer cannot throw them.
	 */
	static final DatagramSocket beacon;
	static EventProcessor eventProcessor;
	static AgentReportAndEventTestMetrics metrics;

	static {
		try {
			beacon = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// only a full batch of three is sent: the flush timer runs once a minute
	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.start("events", "{\"events\":{\"batch_flush_size\":3,\"batch_flush_time_ms\":60000,"
				+ "\"retransmission_max_queue_size\":2,\"max_learned_events\":20,\"beacon_addresses\":[\"127.0.0.1\"],"
				+ "\"beacon_ports\":[" + beacon.getLocalPort() + "]}}");
		eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		metrics = eventProcessor.getAgentReportAndEventTestMetrics();
	}

	/** Transactions started and ended as the application's would be. */
	static SecurityEvent[] transactions(String prefix) {
		// Three ended transactions fill exactly one batch.
		SecurityEvent[] events = new SecurityEvent[3];
		for (int i = 0; i < 3; i++) {
			events[i] = new SecurityEvent();
			events[i].startSecurityEvent();
			// The first test shows that passing false as the second argument reaches the callbacks
			// but not the server.
			events[i].endAndProcessSecurityEvent(prefix + i, true, true);
		}
		return events;
	}

	@Test
	@Order(1)
	void endedTransactionsCallTheCallbacksAndAreStampedNumberedAndSentOnceABatchIsFull() throws Exception {
		List<String> called = new CopyOnWriteArrayList<>();
		SecurityEventInlineCallbackManager.getManager().registerSecurityEventCompleteCallback((id, se) -> called.add(id));
		SecurityEvent callbackOnly = new SecurityEvent();
		callbackOnly.startSecurityEvent();
		callbackOnly.endAndProcessSecurityEvent("callback-only", false, true);
		SecurityEvent[] sent = transactions("tx-");

		// The callbacks run in completion order, including the one event that is never sent.
		assertEquals(List.of("callback-only", "tx-0", "tx-1", "tx-2"), called);
		assertEquals("tx-2", sent[2].getEvent_id());
		assertTrue(sent[2].stop_time_epoch_msec >= sent[2].start_time_epoch_msec);
		// The count ids are consecutive: if tx-0 has n, then tx-2 has n + 2.
		assertEquals(sent[0].getSecurityEventCountId() + 2, sent[2].getSecurityEventCountId());
		await("the batch", () -> serverEventHas("\"event_id\":\"tx-2\""));
		assertTrue(serverEventHas("\"event_id\":\"tx-0\""));
		assertFalse(serverEventHas("callback-only"));

		// A beacon longer than 200 bytes is truncated, and only its prefix is checked.
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		// The timeout turns a missing beacon into a SocketTimeoutException instead of a hang.
		beacon.setSoTimeout(5000);
		beacon.receive(packet);
		assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("appdynamics.securityEventId: tx-"));
	}

	@Test
	@Order(2)
	void aFailedBatchIsRetransmittedWithTheNextUpToTheQueueSize() throws Exception {
		int port = server.getPort();
		// With no server listening, sending the lost- batch fails.
		server.stop();
		transactions("lost-");
		// Three failed events meet a queue of two, so two are kept and one is dropped; the last
		// assertion shows that lost-2 is the dropped one.
		await("the failed batch", () -> eventProcessor.getCurrentSecurityEventBatch().getRetransmit_security_event_batch_list().size() == 2);
		assertEquals(1, metrics.eventsDropped);
		assertTrue(metrics.batchEventsSentWithErrors > 0);

		server = new ManagementServerStandIn(port);
		server.start();
		// The next full batch goes out together with the queued lost-0 and lost-1.
		transactions("next-");
		await("the retransmitted events", () -> serverEventHas("\"event_id\":\"next-2\"") && serverEventHas("\"event_id\":\"lost-1\""));
		assertTrue(serverEventHas("\"event_id\":\"lost-0\""));
		assertFalse(serverEventHas("\"event_id\":\"lost-2\""));
	}

	@Test
	@Order(3)
	void recordingWritesTheSentEventsAndReadsThemBack() throws Exception {
		DiagnosticsServer diagnostics = ArgentoPicoContainer.getInstance(DiagnosticsServer.class);
		assertTrue(diagnostics.processInternalMessage("setEventLogging on").startsWith("Recording file is "));
		transactions("recorded-");
		await("the recorded batch", () -> serverEventHas("\"event_id\":\"recorded-2\""));
		// Recording may finish after the server already has the batch, so the stats are polled
		// too.
		await("the batch recorded", () -> eventProcessor.getEventStats().contains("Events recorded: 3"));
		assertEquals("Closed after recording 3 events, number verified: 3", diagnostics.processInternalMessage("setEventLogging off"));
	}

	@Test
	@Order(4)
	void sizeErrorsFromTheServerAreCounted() throws Exception {
		// Ten bytes is below the size of any event, so the batch draws a size error; it is counted
		// and not queued for retransmission, and the old limit is restored at the end for later
		// tests.
		server.setMaxEventBytes(10);
		transactions("too-big-");
		await("the size error", () -> metrics.batchEventsSentWithSizeErrors == 1);
		assertTrue(eventProcessor.getEventStats().contains("Size Error sending event"));
		assertTrue(eventProcessor.getCurrentSecurityEventBatch().getRetransmit_security_event_batch_list().isEmpty());
		server.setMaxEventBytes(1000000);
	}

	@Test
	@Order(5)
	void repeatsAreLearnedAndSuppressedAndNewEventsPastTheMaximumCountAsOther() throws Exception {
		LearnedEventUtils learned = ArgentoPicoContainer.getInstance(LearnedEventUtils.class);
		// Cleared so the counts start from zero.
		learned.clearLearnedEvents();
		for (int i = 0; i < 3; i++) {
			perform("read target/no-such-file");
		}
		// One distinct read done three times gives one instance and two suppressed.
		assertEquals("Learned Event Instances: 1<br>Total Events: 3<br>Suppressed Events: 2", learned.getLearnedEventsSummary());
		for (int i = 0; i < 25; i++) {
			perform("read target/no-such-file-" + i);
		}
		Map<String, ?> events = learned.getLearnedEventMap();
		// The earlier file plus 25 new names make 26 distinct reads; with a maximum of 20, the map
		// holds 20 plus Other, which is 21 keys. The total is 3 + 25 = 28, and the suppressed
		// count is 28 - 21 = 7.
		assertEquals(21, events.size());
		assertTrue(events.containsKey("Other"));
		assertTrue(eventProcessor.getEventStats().contains("Learned Event Instances: 21<br>Total Events: 28<br>Suppressed Events: 7"));

		learned.clearLearnedEvents();
		for (int i = 0; i < 25; i++) {
			perform("read target/no-such-file-" + i);
		}
		// After clearing, 25 distinct reads again give 20 learned plus Other, and 25 - 21 = 4
		// suppressed.
		assertEquals("Learned Event Instances: 21<br>Total Events: 25<br>Suppressed Events: 4", learned.getLearnedEventsSummary());
	}

	@Test
	@Order(6)
	void aSecurityEventRefusesEventsPastItsLimit() {
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		// The counter is static and shared across tests, so it is compared against a snapshot.
		long exceeded = GenericEvent.getExceededMaxGenericEventsPerTransaction();
		// Ten more events than the limit are added; only the limit is kept, and each extra event
		// is counted.
		for (int i = 0; i < SecurityEvent.getLimitMaxEventTypesPerSecurityEvent() + 10; i++) {
			GenericEvent.addToSecurityEvent(se, new GenericEvent("Generic", Map.of()));
		}
		assertEquals(SecurityEvent.getLimitMaxEventTypesPerSecurityEvent(), se.transaction_generic_event_list.size());
		assertEquals(exceeded + 10, GenericEvent.getExceededMaxGenericEventsPerTransaction());
		assertEquals(SecurityEvent.getLimitMaxEventTypesPerSecurityEvent(), GenericEvent.getMaxGenericEventsPerTransaction());
	}
}

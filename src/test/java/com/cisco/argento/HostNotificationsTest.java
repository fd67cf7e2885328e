/*
 * Checks how the tenant reacts to its host's notifications, sent here through perform: a disabled
 * agent learns no new events, enabling it learns again, a health snapshot writes its report to
 * System.err, and a stop shuts the agent and its security manager down for good. The steps run in
 * one test because each one builds on the state the one before it left.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.api;
import static com.cisco.argento.AgentTestSupport.perform;
import static com.cisco.argento.AgentTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.securitymanager.AgentSecurityManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class HostNotificationsTest {

	@Test
	void disabledEnabledSnapshotAndStop() throws Exception {
		AgentTestSupport.start("notifications", "{}");
		LearnedEventUtils learned = ArgentoPicoContainer.getInstance(LearnedEventUtils.class);
		AgentSecurityManager securityManager = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class).getAgentSecurityManager();

		perform("DISABLED");
		// two more heartbeats, so an answer of security_enabled: true was applied in between
		int requests = server.getRequests().size();
		// Counts the requests before waiting, so the two heartbeats waited for are surely ones
		// that came after the DISABLED notification.
		AgentTestSupport.await("two heartbeats", () -> server.getRequests().size() >= requests + 2);
		assertFalse(api.isAgentEnabled());
		int learnedEvents = learned.getLearnedEventMap().size();
		// Reading /dev/null gives 0 bytes; while the agent is disabled the call adds nothing to
		// the learned event map.
		assertEquals("allowed: 0 bytes", perform("read /dev/null"));
		assertEquals(learnedEvents, learned.getLearnedEventMap().size());

		perform("ENABLED");
		assertTrue(api.isAgentEnabled());
		perform("read /dev/null");
		// Once the agent is enabled again, the same read is learned as exactly one new event.
		assertEquals(learnedEvents + 1, learned.getLearnedEventMap().size());

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The snapshot's report goes to System.err, so the stream is swapped for a buffer and the
		// finally block puts the real one back even when the snapshot throws.
		System.setErr(new PrintStream(log, true));
		try {
			perform("snapshot");
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Showing Health Snapshot for Events"));
		assertTrue(log.toString().contains("Security Events sent rest: "));

		perform("STOP");
		assertTrue(api.isShutdown());
		assertFalse(api.isAgentEnabled());
		assertFalse(securityManager.isEnabled());
		// The pause gives later heartbeats time to arrive, and the agent must stay disabled after
		// them: a stop is not undone by a server answer.
		Thread.sleep(1500);
		assertFalse(api.isAgentEnabled());
	}
}

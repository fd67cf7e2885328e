/*
 * Covers the agent's exchanges with the management server: registration and the node UUID it
 * keeps, commands carried in heartbeats and their answers, the diagnostics commands, enabling and
 * disabling, policy updates and the refusal of bad ones, and replicator nodes registering on their
 * own. All tests share the agent started once in start and run in no set order, so each test that
 * changes shared state puts it back (security enabled, policy file, account key, replicator name).
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.api;
import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.perform;
import static com.cisco.argento.AgentTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.management.ManagementResponse;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagementTest {

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.start("management", "{}");
	}

	@Test
	void registrationKeepsTheNodeUuidAndStartsTheAgent() {
		// The UUID the server handed out for node-1 at registration is the one the bootstrap
		// handler keeps.
		assertEquals(server.getNodeUUIDs().get("node-1"), BootstrapLoadHandler.getNodeUUID());
		assertTrue(BootstrapLoadHandler.getInstance().isRegistered());
		assertTrue(api.isAgentStarted() && api.isAgentEnabled());
	}

	@Test
	void heartbeatRunsRequestedCommandsAndSendsTheirAnswers() throws Exception {
		server.addCommand("getLearnedEventsSummary");
		server.addCommand("noSuchCommand");
		// The answers come back in the order the commands were queued, so index 0 holds the known
		// command and index 1 the unknown one.
		await("the command answers", () -> server.getRequestResponses().size() >= 2);
		assertTrue(server.getRequestResponses().get(0).startsWith("getLearnedEventsSummary="));
		// An unknown command is not an error; its answer is the text "Unknown command: " followed
		// by its name.
		assertEquals("noSuchCommand=Unknown command: noSuchCommand", server.getRequestResponses().get(1));
	}

	@Test
	void diagnosticsCommandsAnswerTheirText() {
		DiagnosticsServer diagnostics = ArgentoPicoContainer.getInstance(DiagnosticsServer.class);
		// Every listed command must give an answer that is not blank and is not the
		// unknown-command text.
		for (String command : new String[] { "getEventStats", "clearEventStats", "getReportStats", "getStats",
				"getAgentReportAndEventTestMetricsJson", "getHeartbeatStats", "showContainer", "getLearnedEventsSummary",
				"clearLearnedEvents", "showConnectivity" }) {
			String answer = diagnostics.processInternalMessage(command);
			assertFalse(answer.isBlank() || answer.startsWith("Unknown command"), command + " answered " + answer);
		}
		assertTrue(diagnostics.processInternalMessage("showConnectivity").contains(BootstrapLoadHandler.getNodeUUID()));
		assertTrue(diagnostics.processInternalMessage("getHeartbeatStats").contains("Agent Registered: true"));
		assertTrue(diagnostics.processInternalMessage("setEventLogging on").contains("now recording"));
		// Logging is turned off right after it was turned on, with no event in between, so both
		// counts are 0.
		assertEquals("Closed after recording 0 events, number verified: 0", diagnostics.processInternalMessage("setEventLogging off"));
		assertEquals("Unknown command: reboot", diagnostics.processInternalMessage("reboot"));
	}

	@Test
	void heartbeatDisablesAndEnablesTheAgent() throws Exception {
		server.setSecurityEnabled(false);
		await("the agent disabled", () -> !api.isAgentEnabled());
		server.setSecurityEnabled(true);
		await("the agent enabled", api::isAgentEnabled);
	}

	@Test
	void policyInAHeartbeatBecomesCurrentAndBadContentKeepsIt() throws Exception {
		Files.writeString(AgentTestSupport.workDir.resolve("secret.txt"), "secret");
		String secret = AgentTestSupport.workDir.resolve("secret.txt").toString();
		// serve hands the agent a policy, version 5, that blocks reads of names ending in
		// secret.txt; once it is current, the read below must be blocked.
		AgentTestSupport.serve("{\"version\":\"5\",\"permission_rules\":[{\"type\":\"java.io.FilePermission\","
				+ "\"name\":\"*secret.txt\",\"actions\":\"read\",\"block\":true}]}");
		await("policy version 5", () -> AgentPolicy.getPolicy().getVersion().equals("5"));
		assertTrue(perform("read " + secret).startsWith("blocked: "));
		assertTrue(BootstrapLoadHandler.getInstance().getHeartbeatThread().getHeartbeatStats().contains("Agent Policy Version: 5"));

		HeartbeatThread heartbeatThread = BootstrapLoadHandler.getInstance().getHeartbeatThread();
		// The error count is read before the bad file is served, so a rise proves that this file
		// was refused.
		long errors = heartbeatThread.getHeartbeatErrors();
		server.setPolicyFile(Files.writeString(AgentTestSupport.workDir.resolve("bad.json"), "{ not json").toString());
		await("the bad policy refused", () -> heartbeatThread.getHeartbeatErrors() > errors);
		// A policy file that is not JSON leaves version 5 in force.
		assertEquals("5", AgentPolicy.getPolicy().getVersion());
		// Stops serving the bad file, so the other tests get valid heartbeats.
		server.setPolicyFile(null);
	}

	@Test
	void missingAccountKeyIsAnsweredWithAnError() throws Exception {
		// "undefined" is the value the host API gives for a setting that is missing, so this makes
		// the account key look unset until the finally block restores it.
		BootstrapLoadHandler.setAppdAccountAccessKey("undefined");
		try {
			ManagementResponse response = BootstrapLoadHandler.getInstance().sendHeartbeatRequest(false,
					AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL(), AgentTestSupport.configDir.toString(),
					"argentoPolicy.json", System.currentTimeMillis(), false);
			assertTrue(response.is_error);
			// The error answer names the missing account_access_key field.
			assertTrue(response.response.contains("account_access_key"), response.response);
		} finally {
			BootstrapLoadHandler.setAppdAccountAccessKey("secret-key");
		}
	}

	@Test
	void replicatorNodesRegisterWithTheirOwnUuid() throws Exception {
		BootstrapLoadHandler.addReplicatorNodeInfo("replica-1", "tier-r", "app-r");
		// A second bootstrap handler, built with the same utilities as the agent's own, with its
		// own heartbeat thread, registers replica-1 beside node-1.
		BootstrapLoadHandler replicator = new BootstrapLoadHandler(true, api,
				ArgentoPicoContainer.getInstance(NetworkUtilities.class), ArgentoPicoContainer.getInstance(AuthUtilities.class),
				ArgentoPicoContainer.getInstance(HandlerUtils.class), ArgentoPicoContainer.getInstance(ProtocolUtilities.class),
				ArgentoPicoContainer.getInstance(ServletUtils.class), ArgentoPicoContainer.getInstance(LearnedEventUtils.class));
		HeartbeatThread heartbeatThread = new HeartbeatThread(replicator, AgentTestSupport.configDir.toString());
		replicator.setHeartbeatThread(heartbeatThread);
		heartbeatThread.launchManagerServerHeartbeatThread("replica-1", "argentoPolicy.json",
				AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL(), 1, 0);
		await("the replica registered", () -> server.getNodeUUIDs().containsKey("replica-1"));

		// With the replicator name set on this thread, the static getters answer for replica-1:
		// its UUID and its tier. After the name is cleared they answer for node-1 again.
		BootstrapLoadHandler.setThreadLocalReplicatorName("replica-1");
		await("the replica's uuid kept", () -> server.getNodeUUIDs().get("replica-1").equals(BootstrapLoadHandler.getNodeUUID()));
		assertEquals("tier-r", BootstrapLoadHandler.getAppdTierName());
		BootstrapLoadHandler.setThreadLocalReplicatorName(null);
		assertEquals(server.getNodeUUIDs().get("node-1"), BootstrapLoadHandler.getNodeUUID());
		// The server gave each node its own UUID.
		assertNotEquals(server.getNodeUUIDs().get("node-1"), server.getNodeUUIDs().get("replica-1"));
	}
}

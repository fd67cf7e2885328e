/*
 * Starts the agent with the management server turned off by a property and a dynamic policy that
 * points registration at an unused port with a heartbeat of 42 seconds. It then checks that the
 * dynamic policy was written and turned into generated YAML, that its values and the static
 * policy's values are both in force, that the instance's events and tmp directories exist, that
 * the agent started, and that the management server got no request.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.management.AgentPolicy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void bootstrapLoadsThePolicyAndStartsWithoutManagementServer() throws Exception {
		// Set before start, so the agent starts without registering anywhere.
		System.setProperty("argento.no.management.server", "true");
		// no management server listens on port 1
		AgentTestSupport.start("startup", "{\"management_server\":{\"registration_url\":\"http://localhost:1/\",\"heartbeat_sec\":42}}");

		Path conf = AgentTestSupport.configDir;
		assertTrue(Files.exists(conf.resolve("argentoPolicy.json")));
		// The generated YAML holds the heartbeat interval from the dynamic policy, and the policy
		// reports it as 42.
		assertTrue(Files.readString(conf.resolve("generatedArgentoPolicy.yml")).contains("heartbeat_sec: 42"));
		assertEquals(42, AgentPolicy.getPolicy().getManagementServerHeartbeatSec());
		// from the static policy, which the dynamic policy does not hold
		assertEquals(2, AgentPolicy.getPolicy().getEventThreadPoolSize());
		assertTrue(AgentPolicy.getPolicy().showCSaaSSetup(false).contains("Policy Version: 1"));
		assertTrue(Files.isDirectory(Path.of(api.getInstanceDir(), "events")));
		assertTrue(Files.isDirectory(Path.of(api.getInstanceDir(), "tmp")));
		assertTrue(api.isAgentStarted());
		// With the management server turned off, not one request reaches it.
		assertTrue(AgentTestSupport.server.getRequests().isEmpty());
	}
}

/*
 * Checks how AgentPolicy merges a static YAML policy with a dynamic JSON one, and how an update
 * from the management server replaces the current policy. loadStartupPolicy writes a static file
 * (version 0, batch flush size 7, thread pool 3) and a dynamic file (version 1, batch flush size
 * 9), turns the JSON into generated YAML, and processes both. A value set in the dynamic file
 * wins, and any other value comes from the static file.
 */
package com.cisco.argento;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.management.AgentPolicy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PolicyTest {

	/**
	 * An absolute path, so that the file names handed to the policy do not depend on the working
	 * directory.
	 */
	static Path dir = Path.of("target", "test-agent", "policy").toAbsolutePath();
	/**
	 * Read when the class loads, so it is the policy instance current before loadStartupPolicy
	 * fills it.
	 */
	static AgentPolicy startupPolicy = AgentPolicy.getPolicy();

	@BeforeAll
	static void loadStartupPolicy() throws Exception {
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("argentoStaticPolicy.yml"), "version: 0\nevents:\n  batch_flush_size: 7\n  thread_pool_size: 3\n");
		Path json = Files.writeString(dir.resolve("argentoPolicy.json"), "{\"version\":\"1\",\"events\":{\"batch_flush_size\":9}}");
		String yaml = startupPolicy.loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(true, json.toString());
		startupPolicy.processPolicyFiles(false, true, false, yaml, dir.resolve("argentoStaticPolicy.yml").toString());
	}

	@Test
	void dynamicPolicyIsGeneratedAsYamlAndOverridesTheStaticOne() throws Exception {
		assertTrue(Files.readString(dir.resolve("generatedArgentoPolicy.yml")).contains("batch_flush_size: 9"));
		assertEquals("1", startupPolicy.getVersion());
		// Batch flush size 9 comes from the dynamic file, overriding the static 7; thread pool 3
		// is set only in the static file.
		assertEquals(9, startupPolicy.getEventBatchFlushSize());
		assertEquals(3, startupPolicy.getEventThreadPoolSize());
	}

	@Test
	void updateFromTheManagementServerBecomesCurrent() throws Exception {
		// On success, the new policy becomes the one getPolicy returns, and its generated YAML is
		// written next to the JSON file in temp.
		AgentPolicy newPolicy = AgentPolicy.getNewPolicy();
		newPolicy.updateDynamicPolicyFileFromMgmtServer(null, true,
				"{\"version\":\"2\",\"blocked_addresses\":[\"10.1.*\"]}", dir.resolve("temp/argentoPolicy.json").toString());
		assertEquals(newPolicy, AgentPolicy.getPolicy());
		assertEquals("2", AgentPolicy.getPolicy().getVersion());
		assertEquals("10.1.*", AgentPolicy.getPolicy().getBlockedAddresses().get(0));
		// The update does not set the thread pool size, yet 3 from the static policy carries over.
		assertEquals(3, AgentPolicy.getPolicy().getEventThreadPoolSize());
		assertTrue(Files.exists(dir.resolve("temp/generatedArgentoPolicy.yml")));
	}

	@Test
	void contentThatIsNotAPolicyKeepsTheCurrentPolicy() {
		AgentPolicy current = AgentPolicy.getPolicy();
		String file = dir.resolve("temp/argentoPolicy.json").toString();
		// Content that is not JSON, JSON that is not an object, and a version that is not a number
		// all throw, and the current policy stays the same instance.
		assertThrows(Exception.class, () -> AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, "{not json", file));
		assertThrows(Exception.class, () -> AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, "[1]", file));
		assertThrows(Exception.class,
				() -> AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, "{\"version\":\"x\"}", file));
		assertEquals(current, AgentPolicy.getPolicy());
	}
}

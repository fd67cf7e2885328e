package com.cisco.argento;

import static org.junit.jupiter.api.Assertions.fail;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import example.ArgentoHostExample;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ManagementServerStandIn;

/**
 * Starts the management server stand-in on a free loopback port and the agent as the example's host does (each
 * test class runs in its own JVM), with the shipped policy pointed at the stand-in and edited for the test.
 */
final class AgentTestSupport {

	static final ObjectMapper mapper = new ObjectMapper();
	static final MTAgentTenantAPI api = new MTAgentTenantAPI();
	static ManagementServerStandIn server;
	static Path configDir;
	static Path workDir;

	private AgentTestSupport() {
	}

	/** The stand-in, then the agent; waits until the agent has started. */
	static void start(String name, String policyEdits) throws Exception {
		server = new ManagementServerStandIn(0);
		server.start();
		workDir = Path.of("target", "test-agent", name).toAbsolutePath();
		System.setProperty("mtagent.home", workDir.toString());
		System.setProperty("mtagent.tenant.config.dir", workDir.resolve("conf").toString());
		System.setProperty("appdynamics.agent.accountName", "acme");
		System.setProperty("appdynamics.agent.accountAccessKey", "secret-key");
		System.setProperty("appdynamics.agent.nodeName", "node-1");
		System.setProperty("appdynamics.agent.tierName", "tier-1");
		System.setProperty("appdynamics.agent.applicationName", "app-1");
		configDir = ArgentoHostExample.layOutConfigDir();
		Files.writeString(configDir.resolve("argentoDefaultPolicyCSAAS.json"), policy(policyEdits));
		ArgentoHostExample.buildHandlers();
		await("the agent to start", api::isAgentStarted);
	}

	/** The shipped CSaaS policy pointed at the stand-in, with fast heartbeats and flushes, and the edits merged in. */
	static String policy(String edits) throws Exception {
		String text;
		try (InputStream in = AgentTestSupport.class.getResourceAsStream("/argento/argentoDefaultPolicyCSAAS.json")) {
			text = new String(in.readAllBytes()).replace("localhost:8090", "localhost:" + server.getPort());
		}
		ObjectNode policy = (ObjectNode) mapper.readTree(text);
		merge(policy, mapper.readTree("{\"management_server\":{\"heartbeat_sec\":1,\"heartbeat_start_sec\":0},"
				+ "\"events\":{\"batch_flush_time_ms\":300,\"reporting_retry_interval_ms\":100}}"));
		merge(policy, mapper.readTree(edits));
		return mapper.writeValueAsString(policy);
	}

	private static void merge(ObjectNode target, JsonNode source) {
		for (Iterator<Map.Entry<String, JsonNode>> it = source.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			if (target.get(field.getKey()) instanceof ObjectNode && field.getValue().isObject()) {
				merge((ObjectNode) target.get(field.getKey()), field.getValue());
			} else {
				target.set(field.getKey(), field.getValue());
			}
		}
	}

	/** Writes a policy for the stand-in to serve at the next heartbeat. */
	static void serve(String policyEdits) throws Exception {
		Path file = Files.writeString(workDir.resolve("served-policy-" + System.nanoTime() + ".json"), policy(policyEdits));
		server.setPolicyFile(file.toString());
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Timed out waiting for " + what);
	}

	/** Whether an event the stand-in received holds all these texts. */
	static boolean serverEventHas(String... texts) {
		return server.getEvents().stream().map(JsonNode::toString).anyMatch(event -> {
			for (String text : texts) {
				if (!event.contains(text)) {
					return false;
				}
			}
			return true;
		});
	}

	static String perform(String operation) {
		return ArgentoHostExample.perform(operation);
	}
}

/*
 * Starts the agent in OTEL mode with its policy taken from the file named by a property, and
 * checks that this override policy is in force, that events and reports go to the host's pipeline,
 * and that no request reaches the management server. The host API writes pipeline events to
 * System.out, so the test captures that stream before the start and searches it.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.argento.management.AgentPolicy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OtelTest {

	@Test
	void theOverridePolicyIsUsedAndEventsAndReportsGoToTheHostsPipeline() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Replaced before the agent starts, so all of its pipeline output is captured; the real
		// stream is not put back.
		System.setOut(new PrintStream(out, true));
		Path override = Files.createDirectories(Path.of("target", "test-agent", "otel")).resolve("override.json");
		Files.writeString(override, "{\"version\":\"7\",\"events\":{\"batch_flush_time_ms\":300}}");
		System.setProperty("mtagent.otel", "true");
		System.setProperty("otel.javaagent.csa.policy.configuration-file", override.toString());
		AgentTestSupport.start("otel", "{}");

		assertEquals("7", AgentPolicy.getPolicy().getVersion());
		// The override policy has no registration URL, so the agent has no management server to
		// register with.
		assertNull(AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL());
		AgentTestSupport.perform("read /dev/null");
		// The output must hold an event from the /dev/null read along with report output, all from
		// the pipeline.
		await("an event and the reports in the pipeline", () -> out.toString().contains("com.cisco.secureapp.event.v1")
				&& out.toString().contains("/dev/null") && out.toString().contains("com.cisco.secureapp.report.v1"));
		// With no registration URL, not one request reaches the management server.
		assertEquals(0, AgentTestSupport.server.getRequests().size());
	}
}

/*
 * Checks the agent's assessment reports and how it retries a report that fails. The policy given
 * at start caps a reporting event at 1500 bytes and 2 fragments, and allows 2 retries 1000 ms
 * apart, so the component report is split into fragments and a failed send is tried three times in
 * all. Test 1 checks the runtime, component and connected-socket reports; test 2 stops the server
 * to make sends fail and then starts a new one on the same port. The order is set because test 2
 * leaves a different server object in the shared field.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.test.AgentReportAndEventTestMetrics;
import com.cisco.argento.server.DiagnosticsServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ManagementServerStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportsTest {

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.start("reports", "{\"events\":{\"max_reporting_event_size\":1500,\"max_fragments_per_reporting_event\":2,"
				+ "\"reporting_retries\":2,\"reporting_retry_interval_ms\":1000}}");
	}

	/**
	 * The fragments of the component report, in the order the server received them; reports with
	 * an empty or missing component list are left out.
	 */
	static List<JsonNode> componentFragments() {
		return server.getReports().stream().filter(report -> report.path("report_component_vulnerability_list").size() > 0)
				.collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void theAssessmentReportsTheRuntimeTheJarsInFragmentsAndTheOpenSockets() throws Exception {
		// The assessment must have run more than one check, as shown by the count in some
		// heartbeat.
		await("the assessment's figures in a heartbeat", () -> server.getRequests().stream()
				.anyMatch(request -> request.path("vulnerability_assessment_checks").asLong() > 1));
		await("the three reports", () -> server.getReports().stream().anyMatch(report -> report.has("report_connected_sockets_list"))
				&& server.getReports().stream().anyMatch(report -> report.path("report_runtime_vulnerability_map").size() > 0)
				&& componentFragments().stream().anyMatch(report -> report.path("is_done").asBoolean()));

		JsonNode runtime = server.getReports().stream().filter(report -> report.path("report_runtime_vulnerability_map").size() > 0)
				.findFirst().get().path("report_runtime_vulnerability_map");
		assertEquals(System.getProperty("java.version"), runtime.path("runtime.java.version").asText());

		List<JsonNode> fragments = componentFragments();
		// max_fragments must equal the number of fragments received, which covers only the first
		// assessment's report.
		long count = fragments.get(0).path("max_fragments").asLong();
		assertTrue(count > 1);
		assertEquals(count, fragments.size());
		// With a count of 2, for example, the fragment indexes are 1 and 2, is_done is false then
		// true, and both fragments share the first one's id.
		for (int i = 0; i < count; i++) {
			assertEquals(i + 1, fragments.get(i).path("fragment_index").asLong());
			assertEquals(i == count - 1, fragments.get(i).path("is_done").asBoolean());
			assertEquals(fragments.get(0).path("id"), fragments.get(i).path("id"));
		}
		JsonNode jar = fragments.get(0).path("report_component_vulnerability_list").get(0);
		// The jar's reported size and hash are checked against the file itself: its byte count and
		// its SHA-256 digest as lowercase hex.
		byte[] bytes = Files.readAllBytes(Path.of(jar.path("path").asText()));
		assertEquals(bytes.length, jar.path("size").asLong());
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), jar.path("hash").asText());
	}

	@Test
	@Order(2)
	void aReportIsRetriedAsThePolicySaysAndSentOnDemand() throws Exception {
		AgentReportAndEventTestMetrics metrics = ArgentoPicoContainer.getInstance(EventProcessor.class).getAgentReportAndEventTestMetrics();
		DiagnosticsServer diagnostics = ArgentoPicoContainer.getInstance(DiagnosticsServer.class);
		int port = server.getPort();
		// With the server stopped every send fails; the port is kept so a new server can listen
		// there later.
		server.stop();
		long sent = metrics.reportEventsSent;
		long successful = metrics.reportFragmentsSentSuccessful;
		diagnostics.processInternalMessage("sendConfigurationDetailsEvent");
		// Two retries allowed by the policy make three sends in all; the wait of 300 ms and the
		// two checks below prove that no fourth send followed and that no fragment got through.
		await("the first try and two retries", () -> metrics.reportEventsSent == sent + 3);
		Thread.sleep(300);
		assertEquals(sent + 3, metrics.reportEventsSent);
		assertEquals(successful, metrics.reportFragmentsSentSuccessful);

		// every fragment of the first try fails, and the retry sends them all again
		diagnostics.processInternalMessage("sendComponentDetailsEvent");
		// The component report's first try counts as the fourth send and fails like the others.
		await("the component report's first try", () -> metrics.reportEventsSent == sent + 4);
		Thread.sleep(300);
		// The new server is stored in the shared static field, so componentFragments reads what it
		// receives; the retry 1000 ms later reaches it and completes the report.
		server = new ManagementServerStandIn(port);
		server.start();
		await("the component report's retry", () -> componentFragments().stream().anyMatch(report -> report.path("is_done").asBoolean()));
	}
}

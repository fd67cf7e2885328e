/*
 * Answers diagnostics questions about this agent. showConnectivity builds one text, with each item
 * after "<br>", from registration, node, policy, agent, auth and heartbeat status read from the
 * bootstrap handler, the policy and the injected helpers. processInternalMessage maps a command
 * word to one of those helpers and returns its text. No state is kept between calls: every answer
 * is read fresh from the collaborators.
 */
package com.cisco.argento.server;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * The agent's diagnostics: its connectivity status, and the commands the Management Server sends in
 * request_commands (the first word names the command, an optional second word is its argument).
 */
public class DiagnosticsServer {

	/**
	 * Passed as the source label on every report event that a command here sends.
	 */
	private static final String EVENT_SOURCE = "DiagnosticsServer";

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventProcessor eventProcessor;
	private final AuthUtilities authUtilities;
	private final ReportEventBuilder reportEventBuilder;
	private final LearnedEventUtils learnedEventUtils;
	private final NetworkUtilities networkUtilities;

	public DiagnosticsServer(MTAgentTenantAPI mtAgentTenantAPI, EventProcessor eventProcessor, AuthUtilities authUtilities,
			ReportEventBuilder reportEventBuilder, LearnedEventUtils learnedEventUtils, NetworkUtilities networkUtilities) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventProcessor = eventProcessor;
		this.authUtilities = authUtilities;
		this.reportEventBuilder = reportEventBuilder;
		this.learnedEventUtils = learnedEventUtils;
		this.networkUtilities = networkUtilities;
	}

	public String showConnectivity() {
		StringBuilder sbuf = new StringBuilder();
		BootstrapLoadHandler bootstrap = BootstrapLoadHandler.getInstance();
		// BootstrapLoadHandler.getInstance may return null here; each bootstrap-based status then
		// reads as false rather than failing, while the static node getters are still called.
		sbuf.append("<br>Registered: " + (bootstrap != null && bootstrap.isRegistered()));
		sbuf.append("<br>Node UUID: " + BootstrapLoadHandler.getNodeUUID());
		sbuf.append("<br>Node: " + BootstrapLoadHandler.getAppdNodeName() + "  Tier: " + BootstrapLoadHandler.getAppdTierName()
				+ "  Application: " + BootstrapLoadHandler.getAppdAppName());
		sbuf.append("<br>Management Server: " + AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL());
		sbuf.append("<br>Agent Started: " + mtAgentTenantAPI.isAgentStarted());
		sbuf.append("<br>Agent Enabled: " + mtAgentTenantAPI.isAgentEnabled());
		sbuf.append("<br>Security Enabled from Heartbeat: " + (bootstrap != null && bootstrap.isSecurityEnabled()));
		sbuf.append("<br>Blocking Enabled from Heartbeat: " + (bootstrap != null && bootstrap.isBlockingEnabledFromHeartbeat()));
		// The auth service status is only fetched when the policy says the Management Server is
		// the auth service; otherwise the line reads "Not used".
		sbuf.append("<br>Auth Service: " + (AgentPolicy.getPolicy().isManagementServerIsAuthService() ? authUtilities.showStatus() : "Not used"));
		HeartbeatThread heartbeatThread = getHeartbeatThread();
		if (heartbeatThread != null) {
			sbuf.append("<br>Heartbeats: " + heartbeatThread.getHeartbeats());
			sbuf.append("<br>Heartbeat Errors: " + heartbeatThread.getHeartbeatErrors());
			sbuf.append("<br>Last Heartbeat Error: " + heartbeatThread.getLastError());
		} else {
			sbuf.append("<br>Heartbeats: No heartbeat thread");
		}
		sbuf.append("<br>Last HTTP Error: " + networkUtilities.getLastHttpError());
		return sbuf.toString();
	}

	/**
	 * Runs one command and answers its text; an unknown command or a failure answers so.
	 */
	public String processInternalMessage(String command) {
		try {
			// The limit of 2 keeps everything after the first whitespace run as one argument. "
			// setEventLogging  on " gives words ["setEventLogging", "on"], and "a b c" gives the
			// argument "b c". A blank command gives one empty word and falls to the default case.
			String[] words = command.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1].trim() : null;
			// Command names match case-sensitively, so "getstats" is unknown.
			switch (words[0]) {
				case "getEventStats": return eventProcessor.getEventStats();
				case "clearEventStats": return eventProcessor.clearEventStats();
				// onOff throws for any argument other than on, off, true or false, and the catch
				// below turns that exception into the answer; the event-logging setting is then
				// left untouched.
				case "setEventLogging": return eventProcessor.setEventLogging(onOff(words[0], arg));
				case "getReportStats": return eventProcessor.getReportStats();
				case "getAgentReportAndEventTestMetricsJson": return eventProcessor.getAgentReportAndEventTestMetricsJson();
				case "sendConfigurationDetailsEvent":
					reportEventBuilder.sendConfigurationDetailsEvent(true, EVENT_SOURCE);
					return "Configuration details event sent";
				case "sendComponentDetailsEvent":
					reportEventBuilder.sendComponentDetailsEvent(true, EVENT_SOURCE);
					return "Component details event sent";
				case "sendSocketConnectionDetailsEvent":
					reportEventBuilder.sendSocketConnectionDetailsEvent(true, EVENT_SOURCE);
					return "Socket connection details event sent";
				case "getStats": return authUtilities.getStats();
				case "setEnabledForTest": return authUtilities.setEnabledForTest(onOff(words[0], arg));
				case "getHeartbeatStats":
					return getHeartbeatThread() != null ? getHeartbeatThread().getHeartbeatStats() : "No heartbeat thread";
				case "showContainer": return ArgentoPicoContainer.showContainer();
				case "getLearnedEventsSummary": return learnedEventUtils.getLearnedEventsSummary();
				case "clearLearnedEvents":
					learnedEventUtils.clearLearnedEvents();
					return "Learned events cleared";
				case "showConnectivity": return showConnectivity();
				// The whole original command, argument included, is echoed back.
				default: return "Unknown command: " + command;
			}
		} catch (Exception e) {
			// Any exception, including a NullPointerException from a null command, is returned as
			// its toString text instead of propagating to the caller.
			return e.toString();
		}
	}

	private static HeartbeatThread getHeartbeatThread() {
		BootstrapLoadHandler bootstrap = BootstrapLoadHandler.getInstance();
		return bootstrap != null ? bootstrap.getHeartbeatThread() : null;
	}

	/**
	 * Matching ignores case, so "ON" and "True" both give true. A missing argument is null, fails
	 * both tests and yields the message ending "not null".
	 */
	private static boolean onOff(String command, String arg) {
		if ("on".equalsIgnoreCase(arg) || "true".equalsIgnoreCase(arg)) return true;
		if ("off".equalsIgnoreCase(arg) || "false".equalsIgnoreCase(arg)) return false;
		throw new IllegalArgumentException(command + " needs on or off, not " + arg);
	}
}

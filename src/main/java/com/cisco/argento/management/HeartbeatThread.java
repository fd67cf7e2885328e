/*
 * Registers the agent with a management server and then sends periodic heartbeats that can carry
 * new policy content and commands to run. It also reacts to enable, disable and stop notifications
 * from the tenant API. The constructor takes its collaborators from ArgentoPicoContainer and
 * registers this object for both tenant callbacks. launchManagerServerHeartbeatThread does the
 * initial registration, or hands it to a delayed daemon thread under JBoss, then starts a daemon
 * loop that calls heartbeatAndCheckPolicyFile every heartbeatSec seconds until shutdown. Each
 * response goes through processHeartbeatResponse. The heartbeatWait flag holds the loop back until
 * a delayed registration finishes, and the counters and lastError it updates are reported by
 * getHeartbeatStats.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

/**
 * Implements both tenant callback interfaces, so the tenant API can call
 * notifyDynamicServiceChangeCallback and takeSnapshot on this object once the constructor has
 * registered it.
 */
public class HeartbeatThread implements MTAgentTenantAPI.TenantNotifyDynamicServiceChangeCallbackInterface, MTAgentTenantAPI.TenantHealthSnapshotRegistration {

	private final BootstrapLoadHandler bootstrapHandler;
	private final String installConfigDir;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final AuthUtilities authUtilities;
	private final EventUtils eventUtils;
	private final EventProcessor eventProcessor;
	@Getter
	public long updatedFiles;
	/**
	 * Records whether the latest attempt succeeded. A heartbeat failure is logged only right after
	 * a success, and a heartbeat success only right after a failure, so a steady state or a
	 * lasting outage logs once instead of every cycle.
	 */
	private boolean lastResult = false;
	@Getter
	private long heartbeats;
	@Getter
	private long heartbeatErrors;
	@Getter
	private String lastError;
	/**
	 * Counts every command received, summed over all responses, one increment per command in
	 * setRequestResponse.
	 */
	private long commandsToExecute;
	/**
	 * Set to true before the delayed JBoss thread starts and back to false after its registration
	 * returns; the heartbeat loop polls it once per second after its initial sleep.
	 */
	final AtomicBoolean heartbeatWait = new AtomicBoolean();
	/**
	 * Substring searched for in the stack trace of a failure; when found, the error log gets hints
	 * about node, tier and application identity.
	 */
	private final String BACKEND_FAILURE_MSG = "Backend failed with error: UNKNOWN: record not found";
	@Getter
	@Setter
	private boolean disableHeartbeat = false;
	@Getter
	private List<String> nextRequestResponse = new ArrayList<>();

	public HeartbeatThread(BootstrapLoadHandler bootstrapHandler, String installConfigDir) {
		this.bootstrapHandler = bootstrapHandler;
		this.installConfigDir = installConfigDir;
		this.mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		this.handlerUtils = ArgentoPicoContainer.getInstance(HandlerUtils.class);
		this.authUtilities = ArgentoPicoContainer.getInstance(AuthUtilities.class);
		this.eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		this.eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		// Registration happens in the constructor, so callbacks can arrive before any heartbeat
		// thread is launched.
		this.mtAgentTenantAPI.addNotifyDynamicServiceChangeCallback(this);
		this.mtAgentTenantAPI.addHealthSnapshotRegistration(this);
	}

	public void takeSnapshot () {
		this.mtAgentTenantAPI.log(">>>> Showing Health Snapshot for Events: " + "\n\n" + this.eventProcessor.getEventStats().replace("<br>", "\n"));
	}

	public String getHeartbeatStats () {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("\nAgent Policy Version: " + AgentPolicy.getPolicy().getVersion());
		// The hex identity hash shows whether the current policy object has been replaced since
		// the last time the stats were read.
		sbuf.append("\nAgent Policy Instance: " + AgentPolicy.class + "@" + Long.toHexString(AgentPolicy.getPolicy().hashCode()));
		sbuf.append("\nAgent Policy Update Duration: " + AgentPolicy.getLastPolicyUpdateTime() + " ms");
		sbuf.append("\nAgent Registered: " + this.bootstrapHandler.isRegistered());
		// The registration time is divided by 1000 with integer division, so 4500 becomes 4
		// seconds.
		sbuf.append("\nAgent Registered Time: " + (this.bootstrapHandler.getWhenRegistered() / 1000L) + " seconds after startup");
		sbuf.append("\nAgent UUID: " + BootstrapLoadHandler.getNodeUUID());
		sbuf.append("\nAgent Heartbeat Blocking Enabled: " + BootstrapLoadHandler.getInstance().isBlockingEnabledFromHeartbeat());
		sbuf.append("\nAgent Property Blocking Enabled: " + !AgentPolicy.isDisableBlockingOnCurrentPolicy());
		sbuf.append("\nHeartbeats: " + this.heartbeats);
		sbuf.append("\nHeartbeatThread Policy Update Errors: " + this.heartbeatErrors);
		sbuf.append("\nHeartbeatThread Policy Updates: " + this.updatedFiles);
		sbuf.append("\nHeartbeatThread Requested Commands to Execute: " + this.commandsToExecute);
		sbuf.append("\nHeartbeatThread Last Heartbeat Error: " + this.lastError);
		sbuf.append("\nHeartbeatThread Management Server: " + AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL());
		sbuf.append("\nHeartbeatThread Rate: " + AgentPolicy.getPolicy().getManagementServerHeartbeatSec() + " ");
		sbuf.append("\n\nLast Heartbeat Request===> " + "\n" + this.bootstrapHandler.getLastHeartbeatRequest().toString().replace("<br>", "\n") + " ");
		sbuf.append("\n\nLast Policy Content Json===> " + "\n" + AgentPolicy.getPolicy().getDecryptedConfigStringJson() + " ");
		sbuf.append("\n\nLast Policy Content Yaml===> " + "\n " + AgentPolicy.getPolicy().getDecryptedConfigStringYaml() + " ");
		return sbuf.toString();
	}

	private void delayedRegistrationForJBoss(final String replicatorName, final String policyFile, final String serverURL, final int waitForSeconds) {
		// Set before the thread starts so the heartbeat thread, started right after, already sees
		// true and cannot heartbeat ahead of the delayed registration.
		this.heartbeatWait.set(true);
		Thread t = new Thread("Cisco-Argento-Delayed-For-JBoss") {
			@Override
			public void run() {
				mtAgentTenantAPI.log("Detecting this is JBoss, will delay registration " + waitForSeconds + " seconds to let JBoss init LogManager...");
				try {
					// The int multiplication turns 60 seconds into 60000 ms; an interrupt only
					// cuts the wait short, and registration goes ahead anyway.
					Thread.sleep(waitForSeconds * 1000);
				} catch (Exception exception) {
				}
				mtAgentTenantAPI.log("Now allowing initial registration after waiting for JBoss startup...");
				initialRegistration(replicatorName, policyFile, serverURL);
				// heartbeatAndCheckPolicyFile catches its own exceptions, so a failed registration
				// still clears the flag and releases the heartbeat loop.
				heartbeatWait.set(false);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private boolean isJboss() {
		// JBoss is detected only by whether the JBOSS_HOME environment variable is present.
		return System.getenv("JBOSS_HOME") != null;
	}

	public void launchManagerServerHeartbeatThread(final String replicatorName, final String policyFile, final String serverURL, final long heartbeatSec, final long heartbeatStartSec) {
		// For the main agent (null replicator), registration runs here on the caller's thread or
		// in the delayed thread; a replicator registers inside its own heartbeat thread instead.
		if (replicatorName == null) {
			if (!isJboss()) {
				initialRegistration(replicatorName, policyFile, serverURL);
			} else {
				// Defaults to 60 seconds; a non-numeric value throws NumberFormatException out of
				// this method before any thread starts.
				int waitForSeconds = Integer.parseInt(MTAgentTenantAPI.getPropertyOrEnv("argento.wait.on.jboss.init.sec", "60"));
				delayedRegistrationForJBoss(replicatorName, policyFile, serverURL, waitForSeconds);
			}
		}
		Thread t = getHeartbeatThreadToLaunch(replicatorName, policyFile, serverURL, heartbeatSec, heartbeatStartSec);
		t.start();
		this.mtAgentTenantAPI.log("Management Server HeartbeatThread Thread is now launched...and should begin regular heartbeats...");
	}

	private Thread getHeartbeatThreadToLaunch(final String replicatorName, final String policyFile, final String serverURL, final long heartbeatSec, final long heartbeatStartSec) {
		String threadName = (replicatorName == null) ? "Registration-And-Heartbeat-Thread" : ("Registration-Thread-Replication-" + replicatorName);
		Thread t = new Thread("Cisco-Argento-" + threadName) {
			@Override
			public void run() {
				if (replicatorName != null) {
					// Set inside run because a thread-local applies only to this thread; it must
					// come before the registration it belongs to.
					BootstrapLoadHandler.setThreadLocalReplicatorName(replicatorName);
					initialRegistration(replicatorName, policyFile, serverURL);
				}
				if (heartbeatWait.get()) {
					mtAgentTenantAPI.log("Management Server HeartbeatThread Thread will start after " + heartbeatStartSec + " seconds and application startup, and update every " + heartbeatSec + " seconds...");
				} else {
					mtAgentTenantAPI.log("Management Server HeartbeatThread Thread will start after " + heartbeatStartSec + " seconds, and update every " + heartbeatSec + " seconds...");
				}
				try {
					// The initial delay applies to every launch; for example, heartbeatStartSec of
					// 30 sleeps 30000 ms before the JBoss wait and the first heartbeat.
					Thread.sleep(heartbeatStartSec * 1000L);
				} catch (Exception exception) {
				}
				// Wait for a delayed JBoss registration to finish first
				while (heartbeatWait.get()) {
					try {
						Thread.sleep(1000L);
					} catch (Exception exception) {
					}
				}
				mtAgentTenantAPI.log("Management Server HeartbeatThread Thread started..." + "Application: " + BootstrapLoadHandler.getAppdAppName() + "  Tier: " + BootstrapLoadHandler.getAppdTierName() + "  Node: " + BootstrapLoadHandler.getAppdNodeName() + "  UUID: " + BootstrapLoadHandler.getNodeUUID());
				// Only writes diagnostics; the loop below still runs while the agent is not
				// started.
				if (!mtAgentTenantAPI.isAgentStarted()) {
					mtAgentTenantAPI.log("*****************************************************************************************************************************");
					mtAgentTenantAPI.log("The Agent is currently not started and waiting for a valid registration and or security enabled by the Argento Controller !!!");
					mtAgentTenantAPI.logNoMasking(ArgentoPicoContainer.getInstance(DiagnosticsServer.class).showConnectivity().replace("<br>", "\n"));
					mtAgentTenantAPI.logNoMasking("*****************************************************************************************************************************");
				}
				// The first heartbeat goes out as soon as the waits end. Shutdown is checked once
				// per cycle, so the loop can outlive shutdown by up to heartbeatSec seconds.
				while (!mtAgentTenantAPI.isShutdown()) {
					heartbeatAndCheckPolicyFile(replicatorName, true, policyFile, serverURL);
					try {
						Thread.sleep(heartbeatSec * 1000L);
					} catch (Exception exception) {
					}
				}
			}
		};
		t.setDaemon(true);
		return t;
	}

	private void initialRegistration(String replicatorName, String policyFile, String serverURL) {
		this.mtAgentTenantAPI.log(">>> Doing initial Management Server Registration and will be updating Policy File...server url is " + serverURL);
		// With isHeartbeat false, every failure is logged and the response details are logged
		// whatever happened before.
		heartbeatAndCheckPolicyFile(replicatorName, false, policyFile, serverURL);
		this.mtAgentTenantAPI.log(">>> Done doing initial Management Server Registration...");
		this.mtAgentTenantAPI.log("Now launching Management Server HeartbeatThread Thread...no heartbeats till Agent completely initted");
	}

	private void heartbeatAndCheckPolicyFile(String replicatorName, boolean isHeartbeat, String policyFile, String serverURL) {
		if (this.disableHeartbeat)
			return;
		try {
			// When the management server is the auth service and not in basic on-prem mode, a
			// valid token is required. Without one, the method returns quietly, with no heartbeat
			// or error counted and lastResult left unchanged.
			if (!AgentPolicy.isOnPremDoBasic() && AgentPolicy.getPolicy().isManagementServerIsAuthService() && !this.authUtilities.verifyOrGetAValidToken())
				return;
			this.heartbeats++;
			// A whenRegistered value of 0 means no registration time is recorded yet, so the
			// request forces an update.
			boolean doForceUpdate = (this.bootstrapHandler.getWhenRegistered() == 0L);
			ManagementResponse heartbeatResponse = this.bootstrapHandler.sendHeartbeatRequest(isHeartbeat, serverURL, this.installConfigDir, policyFile, System.currentTimeMillis(), doForceUpdate);
			processHeartbeatResponse(isHeartbeat, heartbeatResponse, serverURL, policyFile, replicatorName);

		} catch (Exception e) {
			this.heartbeatErrors++;
			this.lastError = e.toString();
			// Registration failures are always logged. Heartbeat failures are logged only after a
			// success, and lastResult starts false, so heartbeat failures before any success are
			// only counted.
			if (!isHeartbeat || this.lastResult) {
				String errorWithStack = this.mtAgentTenantAPI.getStackTrace(e);
				if (errorWithStack.contains(BACKEND_FAILURE_MSG)) {
					String nodeTierInfo = "(" + BootstrapLoadHandler.getAppdNodeName() + "/" + BootstrapLoadHandler.getAppdTierName() + "/" + BootstrapLoadHandler.getAppdAppName() + ")";
					// The reflection result is cast to Boolean; it only fills in the hint text.
					Boolean isRegistered = (Boolean) mtAgentTenantAPI.executeReflectionChain("agentRegistered", new StringBuilder());
					errorWithStack += "\nNOTE: The root cause could be on these: "
							+ " 1) Incorrect Node/Tier/Application information " + nodeTierInfo
							+ " 2) If a new node sometimes it takes a few minutes to show up in Metadata"
							+ " 3) The APM Agent might not registered, is registered: " + isRegistered + "\n";
				}
				this.mtAgentTenantAPI.logError("Unable to complete " + (isHeartbeat ? "heartbeat" : "registration") + " on policy file " + policyFile + " from the Management Server " + serverURL + ", Error: " + errorWithStack);
			}
			this.lastResult = false;
		}
	}

	/**
	 * Requested commands run before the error check, so they still run when the response is marked
	 * as an error. The thrown exception is counted and logged by the caller.
	 */
	public void processHeartbeatResponse(boolean isHeartbeat, ManagementResponse heartbeatResponse, String serverURL, String policyFile, String replicatorName) throws Exception {
		if (heartbeatResponse.request_commands != null)
			setRequestResponse(heartbeatResponse);
		if (heartbeatResponse.is_error)
			throw new Exception("ERROR from Controller Response: " + heartbeatResponse.response);
		if (!isHeartbeat) {
			this.mtAgentTenantAPI.log("Initial Registration with the Management server " + serverURL + ", checking policy file " + policyFile + ", updating content: " + heartbeatResponse.has_policy_content + ", error: " + heartbeatResponse.is_error + ", enabled: " + heartbeatResponse.security_enabled + ", blocking enabled: " + heartbeatResponse.blocking_enabled + ", uuid: " + heartbeatResponse.node_uuid);
		}
		if (heartbeatResponse.has_policy_content) {
			// New content is written through a fresh policy object to
			// installConfigDir/temp/policyFile.
			AgentPolicy newAgentPolicy = AgentPolicy.getNewPolicy();
			this.mtAgentTenantAPI.log("Policy update from Management server of policy file " + policyFile);
			String jsonDynamicPolicyFile = this.installConfigDir + File.separator + "temp" + File.separator + policyFile;
			newAgentPolicy.updateDynamicPolicyFileFromMgmtServer(replicatorName, isHeartbeat, heartbeatResponse.policy_file_content, jsonDynamicPolicyFile);

		} else if (!isHeartbeat) {
			this.mtAgentTenantAPI.log("Warning: No download from the Management server " + serverURL + ",for policy file " + policyFile + " as requested by registration...");
		}

		// lastResult starts false, so the first successful heartbeat is logged, and later ones are
		// logged only after a failure.
		if (isHeartbeat && !this.lastResult)
			this.mtAgentTenantAPI.log("Successful heartbeat to the Management server " + serverURL + "...");
		this.lastResult = true;
	}

	private void setRequestResponse(ManagementResponse heartbeatResponse) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("The following commands are requested to be executed: ");
		// Each command is run one at a time through DiagnosticsServer on the heartbeat thread, and
		// its response is stored before the next command runs.
		for (String command : heartbeatResponse.request_commands) {
			this.commandsToExecute++;
			sbuf.append("\n" + command);
			String response = ArgentoPicoContainer.getInstance(DiagnosticsServer.class).processInternalMessage(command);
			this.nextRequestResponse.add(command + "=" + response);
		}
		this.mtAgentTenantAPI.log(sbuf.toString());
	}

	@Override
	public void notifyDynamicServiceChangeCallback(String change) {
		if (this.mtAgentTenantAPI.isShutdown())
			return;
		// Only the exact strings DISABLED, ENABLED and STOP take effect; any other value is
		// ignored.
		if (change.equals("DISABLED")) {
			// Disabling needs a started, enabled agent; unit-test mode suppresses every change
			// here.
			if (this.mtAgentTenantAPI.isAgentStarted() && this.mtAgentTenantAPI.isAgentEnabled() && !this.mtAgentTenantAPI.isUnitTesting()) {
				setAgentEnabled(false, "Dynamic Service requesting hot disabled...");
			}
		} else if (change.equals("ENABLED")) {
			// Hot enabling also requires the bootstrap handler to report security enabled, so a
			// service request cannot turn on an agent the controller has not enabled.
			if (this.bootstrapHandler.isSecurityEnabled() && !this.mtAgentTenantAPI.isAgentEnabled() && !this.mtAgentTenantAPI.isUnitTesting()) {
				setAgentEnabled(true, "Dynamic Service requesting hot enabled...");
			}
		} else if (change.equals("STOP")) {
			if (!this.mtAgentTenantAPI.isUnitTesting()) {
				ArgentoPicoContainer.argentoShutdown("Normal Shutdown: APM Dynamic Service requesting full shutdown");
			}
		}
	}

	public boolean isAgentEnabled() {
		return this.mtAgentTenantAPI.isAgentEnabled();
	}

	/**
	 * Returns true if it started or toggled the agent and false if the agent was already in the
	 * requested state. For example, a call with true on an agent that is not started only marks it
	 * started and skips enableDisableAgent.
	 */
	public boolean setAgentEnabled(boolean enabled, String reason) {
		if (!this.mtAgentTenantAPI.isAgentStarted() && enabled) {
			this.mtAgentTenantAPI.setAgentStarted(true, "setAgentEnabled calling setAgentStarted, reason: " + reason);
			return true;
		}
		if (isAgentEnabled() == enabled) {
			return false;
		}
		enableDisableAgent(enabled, reason);
		return true;
	}

	private void enableDisableAgent(boolean enabled, String reason) {
		this.mtAgentTenantAPI.log(">>>>>> Argento Agent is now being " + (enabled ? "Enabled" : "Disabled") + " and the reason is: " + reason);
		// The no-exception lookup can return null, in which case there is no security manager to
		// toggle and that step is skipped.
		SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstanceNoException(SecurityManagerLoadHandler.class);
		if (securityManagerLoadHandler!=null) {
			securityManagerLoadHandler.enableOrDisableMySecurityManager(enabled);
		}
		// The tenant flag changes after the security manager is switched and before event handling
		// starts or stops.
		this.mtAgentTenantAPI.setAgentEnabled(enabled, reason);
		if (enabled) {
			// Enabling turns events on globally and starts or restarts the sending thread pool;
			// disabling turns events off and shuts those threads down.
			this.eventUtils.enableEventsGlobal();
			this.eventProcessor.initOrRestartSendEventThreadPool();
		} else {
			this.eventUtils.disableEventsGlobal();
			this.eventProcessor.shutdownEventProcessorThreads();
		}
	}
}

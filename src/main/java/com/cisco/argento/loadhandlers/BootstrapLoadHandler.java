/*
 * Bootstraps one tenant of the agent and then keeps its registration state current. The
 * tenant-mode constructor reads its flags from properties or the environment, then
 * bootstrapArgento runs in a fixed order: locate the APM Agent install dir through a reflection
 * chain, read identity, account, controller and proxy settings into static fields, build and
 * process the policy files, run ArgentoPicoContainer.initPostBootstrap, create the events and tmp
 * dirs, and possibly launch a HeartbeatThread. That thread calls back into sendHeartbeatRequest,
 * which sends a ManagementRequest full of counters and applies the response: shutdown, security
 * and blocking flags, the node UUID, and starting, enabling or disabling the agent. Most identity
 * state is static and shared, but once a thread has set a replicator name, the UUID, node, tier,
 * app and temp-dir getters return that replicator's values instead.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.management.ManagementRequest;
import com.cisco.argento.management.ManagementResponse;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessment;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * Bootstraps the Argento Agent for a tenant: loads the APM Agent settings, proxy info and policy, then launches
 * the Heartbeat thread for registration and the Vulnerability Assessment.
 */
public class BootstrapLoadHandler extends MTAgentTenantAPI.TenantLoadHandler
{
	/**
	 * Used by sendHeartbeatRequest both to POST the request and to read the HTTP request, byte and
	 * error counters reported in it.
	 */
	private final NetworkUtilities networkUtilities;
	/**
	 * Host-agent gateway used throughout: config lookups, reflection chains, logging, file copies,
	 * and the agent's started and enabled state.
	 */
	private final MTAgentTenantAPI mtAgentTenantAPI;
	/**
	 * In this class it is used only for the null-or-empty check on the node UUID returned by the
	 * server.
	 */
	private final HandlerUtils handlerUtils;
	/**
	 * Serializes the outgoing ManagementRequest, supplies its content type, and deserializes the
	 * reply into a ManagementResponse.
	 */
	private final ProtocolUtilities protocolUtilities;
	/**
	 * Assigned by both constructors, but sendHeartbeatRequest reads its auth counters through
	 * ArgentoPicoContainer.getInstance(AuthUtilities.class) rather than through this field.
	 */
	private final AuthUtilities authUtilities;
	/**
	 * Supplies the application server type that is reported in each heartbeat.
	 */
	private final ServletUtils servletUtils;
	/**
	 * Only the size of its learned event map is used, sent as the number of learned keys.
	 */
	private final LearnedEventUtils learnedEventUtils;

	/**
	 * Default for every identity string; isRegistered treats any nodeUUID other than this value as
	 * proof that a UUID has been received.
	 */
	public static final String UNDEFINED = "undefined";

	/**
	 * Name of the reflection chain that locateAPMAgentInstallDir resolves to the install directory
	 * string.
	 */
	private static final String APM_AGENT_INSTALL_DIR_REFLECTION_CHAIN_NAME = "install-dir";

	/**
	 * Created in bootstrapArgento only when enableCSaaS is set and a registration URL exists; it
	 * can also be injected through setHeartbeatThread. sendHeartbeatRequest dereferences it
	 * without a null check.
	 */
	@Getter
	private HeartbeatThread heartbeatThread;
	/**
	 * Fetched only after initPostBootstrap; used at the end of bootstrap to log connectivity
	 * status.
	 */
	private DiagnosticsServer diagnosticsServer;
	/**
	 * Set to the instance dir plus "events" and created at bootstrap; passed to
	 * EventProcessor.init when the policy allows security events.
	 */
	@Getter
	private String eventLogDir;
	/**
	 * Instance dir plus "tmp"; getTempDir returns it only on threads that have no replicator name.
	 */
	private String tempDir;

	/**
	 * Starts as false.
	 */
	private boolean lastResult = false;

	/**
	 * Static, so every instance shares it; sendHeartbeatRequest replaces it only on threads
	 * without a replicator name.
	 */
	@Setter
	private static String nodeUUID = UNDEFINED;
	/**
	 * The different fields from an APM Agent that we need to register with to CSAaaS
	 */
	@Setter
	private static String appdNodeName = UNDEFINED;
	/**
	 * Returned by getAppdTierName only when the calling thread has no replicator name.
	 */
	@Setter
	private static String appdTierName = UNDEFINED;
	/**
	 * Returned by getAppdAppName only when the calling thread has no replicator name.
	 */
	@Setter
	private static String appdAppName = UNDEFINED;
	/**
	 * Read from config in loadAppdProperties and overwritten for every thread by
	 * setReplicatorTarget.
	 */
	@Getter
	private static String appdAccountName = UNDEFINED;
	/**
	 * Filled either through the accountAccessKey reflection chain or through the config lookup,
	 * depending on APMAgentPresent and loadAccountKeyReflection.
	 */
	@Getter
	@Setter
	private static String appdAccountAccessKey = UNDEFINED;  
	/**
	 * True only when config from the APM Agent is enabled and its install dir was found.
	 */
	@Getter
	@Setter
	private static boolean APMAgentPresent = false;
	/**
	 * Static, so the value read in loadAppdProperties or set through the setter is seen by every
	 * caller.
	 */
	@Getter
	@Setter
	private static String appdControllerHost = UNDEFINED;
	/**
	 * Kept as the raw string from config; nothing in this class parses it.
	 */
	@Getter
	private static String appdControllerPort = UNDEFINED;
	/**
	 * True only when the SSL setting equals exactly "true", so a value of "TRUE" leaves it false.
	 */
	@Getter
	private static boolean appdControllerIsSSL = false;
	/**
	 * Non-null only when the proxy host system property is set; it gates reading of the port, user
	 * and password file.
	 */
	@Getter
	private static String appDProxyHost = null;
	/**
	 * Parsed with Integer.parseInt before being passed to setHttpProxy. A missing or non-numeric
	 * value throws, and that exception is caught in setProxyConfigFromAPMAgentSettings.
	 */
	@Getter
	private static String appDProxyPort = null;
	/**
	 * Stays null when the proxy host system property is absent.
	 */
	@Getter
	private static String appDProxyUser = null;
	/**
	 * Holds the trimmed contents of the file named by the proxy password file property, and stays
	 * null when that property is unset.
	 */
	@Getter
	private static String appDProxyPassword = null;

	/*
	 * Truststore obtained from the APM Agent through reflection
	 */
	@Getter
	private static KeyStore appdTruststore = null;

	/**
	 * Whether events are sent to CSaaS and registration is done
	 */
	@Getter
	private static boolean enableCSaaS = false;

	/**
	 * Installation directory of the APM Agent, located through a reflection chain.
	 */
	@Getter
	private static String apmAgentInstallDir;

	/**
	 * Holds the install dir, upper-cased when isDoUpperCaseMatch is true. When no dir was found it
	 * holds a literal value assigned in place of a real path.
	 */
	@Getter
	private static String apmAgentInstallDirUpperCaseMatch;
	/**
	 * Time since startup when we registered
	 */
	@Getter
	private long whenRegistered;
	/**
	 * The last heartbeat request sent, for the /agent servlet
	 */
	@Getter
	private ManagementRequest lastHeartbeatRequest = null;
  /**
   * When the 'argento.no.management.server' property is true, the agent is started
   * right after bootstrap without waiting for registration (outside unit testing).
   */
	private boolean noArgentoManagementServer;
  /**
   * Read the account access key (and truststore) from the APM Agent through reflection
   * when the APM Agent is present.
   */
	private boolean loadAccountKeyReflection;
	/**
	 * When otel a new policy can be set from this property path
	 */
	@Getter
  private String otelPolicyConfigFile = null; 

	/**
	 * Singleton instance, set by the tenant mode constructor
	 */
	private static BootstrapLoadHandler instance;

	/**
	 * Returns the last instance built by the tenant-mode constructor. It is null until that
	 * constructor runs, because the replicator constructor never assigns it.
	 */
	public static BootstrapLoadHandler getInstance()
	{
		return instance;
	}

 /**
  * Each setting is resolved by getAppdConfigSetting from a system property name, an environment
  * variable name and a config key. The account access key has two sources: reflection into the APM
  * Agent, or that same config lookup.
  */
 private void loadAppdProperties()
  {
    appdNodeName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.nodeName",
                                                         "APPDYNAMICS_AGENT_NODE_NAME", "node-name", true);
 
    appdTierName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.tierName",
                                                         "APPDYNAMICS_AGENT_TIER_NAME", "tier-name", true);

    appdAppName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.applicationName",
                                                         "APPDYNAMICS_AGENT_APPLICATION_NAME", "application-name", true);
 
		// loadAccountKeyReflection defaults to true, so the reflection path is taken whenever the
		// APM Agent was located, unless the property is set to something other than "true".
		if (APMAgentPresent && loadAccountKeyReflection)
		{
			mtAgentTenantAPI.log("Using reflection to check for AppD Truststore and get the account access key...");
			// One buffer is shared by all three chains, so error text from each chain is appended
			// to the same StringBuilder.
			StringBuilder errorBuffer = new StringBuilder();
			appdTruststore = (KeyStore) mtAgentTenantAPI.executeReflectionChain("getTruststore", errorBuffer);
			// The truststore is handed to the tenant API only when the chain produced one;
			// otherwise appdTruststore stays null for its getter.
			if (appdTruststore != null)
			{
				mtAgentTenantAPI.setAppdCustomTruststore(appdTruststore);
			}

			Object javaObject = mtAgentTenantAPI.executeReflectionChain("javaAgent", errorBuffer);
			// The account key is resolved through the class loader of the javaAgent object, when the
			// javaAgent chain found one, so that chain has to run first.
			appdAccountAccessKey = (String) mtAgentTenantAPI.executeReflectionChain("accountAccessKey", errorBuffer, javaObject == null ? null : javaObject.getClass().getClassLoader());
		} else
		{
			// Taken whenever the agent is absent or reflection is turned off; unlike the node,
			// tier and application lookups, this call has no fourth argument.
			appdAccountAccessKey = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.accountAccessKey", "APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", "account-access-key");
		}
  	// Account name and controller settings are read from config in both branches, including when
  	// the agent is not present.
  	appdAccountName = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.agent.accountName",
  			"APPDYNAMICS_AGENT_ACCOUNT_NAME", "account-name");
  
  	appdControllerHost = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.hostName",
  			"APPDYNAMICS_CONTROLLER_HOST_NAME", "controller-host");
  
  	appdControllerPort = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.port",
  			"APPDYNAMICS_CONTROLLER_PORT", "controller-port");
  
  	// equals is called directly on the lookup result, and only the exact string "true" enables
  	// SSL.
  	appdControllerIsSSL = mtAgentTenantAPI.getAppdConfigSetting("appdynamics.controller.ssl.enabled",
  			"APPDYNAMICS_CONTROLLER_SSL_ENABLED", "controller-ssl-enabled").equals("true");
  }

  /**
   * Locate the APM Agent, then load the AppD settings and the proxy configuration
   */
	private void locateAPMAgent()
	{
		// The && short-circuits: when isDoConfigFromAPM is false, the install dir lookup never
		// runs and apmAgentInstallDir keeps its previous value, which is null on first use.
		APMAgentPresent = mtAgentTenantAPI.isDoConfigFromAPM() && locateAPMAgentInstallDir();

		if (APMAgentPresent)
		{
			mtAgentTenantAPI.log("APM Agent is loaded and resides @ " + apmAgentInstallDir + " - now getting information to configure Argento...");
		} else
		{
			mtAgentTenantAPI.log("APM Agent is NOT loaded...");
		}
		// Runs even when the agent is absent. In that case the account key comes from the config
		// lookup rather than from reflection.
		loadAppdProperties();

		// Proxy setup does not depend on APMAgentPresent; it reads only system properties.
		setProxyConfigFromAPMAgentSettings();
	}
	
	private void setProxyConfigFromAPMAgentSettings()
	{
		try
		{
			// All other proxy properties are read only when this host property is set; without it
			// every proxy field stays null.
			appDProxyHost = System.getProperty("appdynamics.http.proxyHost");
			if (appDProxyHost != null)
			{
				appDProxyPort = System.getProperty("appdynamics.http.proxyPort");
				appDProxyUser = System.getProperty("appdynamics.http.proxyUser");
				String appDProxyPasswordFile = System.getProperty("appdynamics.http.proxyPasswordFile"); 
				if (appDProxyPasswordFile != null)
				{
					// The trim strips surrounding whitespace, such as a trailing newline, from the
					// file contents before they are used as the password.
					appDProxyPassword = mtAgentTenantAPI.readFromFile(appDProxyPasswordFile).trim();
				}
				// Preemptive authentication is on only when the property is exactly "true"; the
				// default is "false".
				boolean preemptiveAuth = System.getProperty("appdynamics.http.preemptiveProxyAuth", "false").equals
						("true");
				// If the port is missing or not numeric, parseInt throws before setHttpProxy is
				// called. The host, user and password fields keep whatever was already assigned.
				mtAgentTenantAPI.setHttpProxy(appDProxyHost, Integer.parseInt(appDProxyPort), appDProxyUser, appDProxyPassword, preemptiveAuth);
				mtAgentTenantAPI.log("Detecting HTTP Proxy from APM Agent, Host: " + appDProxyHost + ",  Port: " + appDProxyPort +
						                     ", User: " + appDProxyUser + ", File: " + appDProxyPasswordFile +
						                     ", Preemptive Auth: " + preemptiveAuth);
			} else
			{
				mtAgentTenantAPI.log("NO APM Agent proxy settings were detected...");
			}
		} catch (Exception e)
		{
			// This catch covers parse and file-read failures; bootstrap continues without a proxy
			// and only logs the error.
			mtAgentTenantAPI.logError("Could not set up HTTP Proxy: " + e.toString());
		}
	}

	private boolean locateAPMAgentInstallDir()
	{
		StringBuilder errorBuffer = new StringBuilder();
		// The result is cast to String; errors from the chain are collected in errorBuffer for the
		// log message below.
		apmAgentInstallDir = (String) mtAgentTenantAPI.executeReflectionChain(APM_AGENT_INSTALL_DIR_REFLECTION_CHAIN_NAME, errorBuffer);
		// Under unit testing the agent home overrides the chain result, even when the chain
		// succeeded or failed.
		if (mtAgentTenantAPI.isUnitTesting())
		{
			apmAgentInstallDir = mtAgentTenantAPI.getAgentHome();
		}
		if (apmAgentInstallDir == null)
		{
			mtAgentTenantAPI.logError("Could not get APM Agent Installation Directory from reflection chain: " + errorBuffer +
					                          " , please make sure the APM Agent comes before the Argento Agent on the startup command...");
			// A non-path value is assigned here so the upper-case-match field is never left null
			// after a lookup.
			apmAgentInstallDirUpperCaseMatch = "NeverMatch";
		} else
		{
			mtAgentTenantAPI.log("Located APM Agent installation @ " + apmAgentInstallDir);
			apmAgentInstallDirUpperCaseMatch = apmAgentInstallDir;
			// The original apmAgentInstallDir keeps its case; only the match copy is upper-cased.
			if (mtAgentTenantAPI.isDoUpperCaseMatch())
			{
				apmAgentInstallDirUpperCaseMatch = apmAgentInstallDirUpperCaseMatch.toUpperCase();
			}
		}
		// This result decides APMAgentPresent in locateAPMAgent.
		return apmAgentInstallDir != null;
	}

	/**
	 * Registers the node/tier/application info of a replicator node
	 * 
	 * @param node node name, also the key of the entry
	 * @param tier tier name
	 * @param application application name
	 */
	public static void addReplicatorNodeInfo(String node, String tier, String application)
	{
		// A later call with the same node name replaces the earlier entry, because the map is
		// keyed by node.
		ReplicatorNode replicatorNode = new ReplicatorNode(node, tier, application);
		replicatorNodeMap.put(node, replicatorNode);
	}

	/**
	 * Keyed by node name. getAppdTierName and getAppdAppName look up the calling thread's
	 * replicator name here, so a replicator's node must be added before those getters run on its
	 * thread.
	 */
	private static final Map<String, ReplicatorNode> replicatorNodeMap = new HashMap<>();

	/**
	 * Holds info about register replicator nodes/tiers/applications
	 */
	static class ReplicatorNode
	{
		/**
		 * Immutable record: the three names are fixed at construction.
		 */
		final String node;
		final String tier;
		final String application;

		ReplicatorNode(String node, String tier, String application)
		{
			this.node = node;
			this.tier = tier;
			this.application = application;
		}
	}

	/**
	 * Constructor for replicator mode; does not bootstrap the agent
	 */
	public BootstrapLoadHandler(boolean repFlag, MTAgentTenantAPI mtAgentTenantAPI, NetworkUtilities networkUtilities,
	                            AuthUtilities authUtilities,
	                            HandlerUtils handlerUtils,
	                            ProtocolUtilities protocolUtilities,
	                            ServletUtils servletUtils,
	                            LearnedEventUtils learnedEventUtils)
	{
		// Replicator mode assigns only the collaborators. It does not set instance, read the
		// property flags, or run bootstrapArgento.
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.networkUtilities = networkUtilities;
		this.authUtilities = authUtilities;
		this.handlerUtils = handlerUtils;
		this.protocolUtilities = protocolUtilities;
		this.servletUtils = servletUtils;
		this.learnedEventUtils = learnedEventUtils;

		// The flag is static, so building one replicator instance switches replicator UUID mapping
		// on for every instance in sendHeartbeatRequest.
		isReplicatorMode = true;
	}

	/**
	 * bootstrapArgento is the only other place that assigns heartbeatThread, and the replicator
	 * constructor never runs it. On that path this setter is how sendHeartbeatRequest gets a
	 * thread to use.
	 */
	public void setHeartbeatThread(HeartbeatThread heartbeatThread)
	{
		this.heartbeatThread = heartbeatThread;
	}

	/**
	 * This is here to handle replicator mode from Argento and allow multiple node registrations
	 */
	static private boolean isReplicatorMode = false;

	/**
	 * Stays null until the first setThreadLocalReplicatorName call, so getReplicatorName returns
	 * null at once on setups that never use replicators.
	 */
	private static ThreadLocal<String> threadLocalReplicatorName = null;
	/**
	 * Created together with the ThreadLocal. The public setUUIDForReplicatorName overload uses it
	 * directly, so it needs at least one setThreadLocalReplicatorName call first.
	 */
	private static Map<String, String> replicatorNameToUUIDHash;
	/**
	 * Sets the replicator name for the current thread
	 * 
	 * @param replicatorName to set
	 */
	public static synchronized void setThreadLocalReplicatorName(String replicatorName)
	{
		// The class-level lock makes sure the ThreadLocal and the UUID map are created only once,
		// even when the first calls race.
		if (threadLocalReplicatorName == null)
		{
			threadLocalReplicatorName = new ThreadLocal<>();
			replicatorNameToUUIDHash = new ConcurrentHashMap<>();
		}
		// Affects only the calling thread; other threads keep getting the shared static identity
		// values.
		threadLocalReplicatorName.set(replicatorName);
	}

	/**
	 * After registration when we get a UUID from that mapped replicator instance
	 * 
	 * @param UUID to be mapped to the current replicator
	 */
	private static void setUUIDForReplicatorName(String UUID)
	{
		// Uses the calling thread's replicator name, so this must run on the thread that sent that
		// replicator's registration.
		String replicatorName = getReplicatorName();
		if (replicatorName != null)
		{
			// When the thread has no replicator name, nothing is stored and the shared nodeUUID
			// remains the only record.
			replicatorNameToUUIDHash.put(replicatorName, UUID);
		}
	}

	/**
	 * Allow for the explicit setting for the UUID by a replicator name
	 *
	 * @param replicatorName replicator name
	 * @param UUID node UUID to map to it
	 */
	public static void setUUIDForReplicatorName(String replicatorName, String UUID)
	{
		// Lets a caller map any replicator name, not just the current thread's, to a UUID.
		replicatorNameToUUIDHash.put(replicatorName, UUID);
	}

	private static String getReplicatorName()
	{
		if (threadLocalReplicatorName == null) return null; // if no replicator in the setup skip out quick
		// Returns null on threads that never called setThreadLocalReplicatorName.
		return threadLocalReplicatorName.get();
	}
	
	/**
	 * Allow for dynamic updating of account access key and account name when acting as a replicator
	 */
	public static void setReplicatorTarget(String inAppdAccountName, String inAppdAccountAccessKey)
	{
		// Static assignments, so every thread and instance sends the new account values from the
		// next heartbeat onward.
		appdAccountAccessKey = inAppdAccountAccessKey;
		appdAccountName = inAppdAccountName;
	}

	public static String getNodeUUID()
	{
		// Example: a thread named "r1" that is mapped to "u1" gets "u1". A thread named "r2" with
		// no mapping yet falls through to the shared nodeUUID.
		String replicatorName = getReplicatorName();
		if (replicatorName != null)
		{
			String UUID = replicatorNameToUUIDHash.get(replicatorName);
			if (UUID != null) return UUID;
		}
		return nodeUUID;
	}

	public static String getAppdNodeName()
	{
		// On a replicator thread, the node name is the replicator name itself rather than a
		// looked-up value.
		String replicatorName = getReplicatorName();
		if (replicatorName != null) // this must be a replicator mapped one for the default agent, use the replicator name
		{
			return replicatorName;
		}
		return appdNodeName;
	}

	public static String getAppdTierName()
	{
		// The tier comes from the replicatorNodeMap entry stored under the thread's replicator
		// name.
		String replicatorName = getReplicatorName();
		if (replicatorName != null) // this must be a replicator mapped one for the default agent, use the replicator tier
		{
			return replicatorNodeMap.get(replicatorName).tier;
		}
		return appdTierName;
	}

	public static String getAppdAppName()
	{
		// The application is resolved the same way as the tier, from the thread's
		// replicatorNodeMap entry.
		String replicatorName = getReplicatorName();
		if (replicatorName != null) // this must be a replicator mapped one for the default agent, use the replicator app
		{
			return replicatorNodeMap.get(replicatorName).application;
		}
		return appdAppName;
	}
	
	/**
	 * Locates the APM Agent, loads the policy, sets up the event and temp directories, starts registration
	 * through the HeartbeatThread when CSaaS is enabled and launches the Vulnerability Assessment.
	 * @throws Exception
	 */
	private void bootstrapArgento() throws Exception
	{
    // The agent starts out not started. It is switched to started only by the non-CSaaS branch
    // below, by startTheAgent after registration, or by the constructor's no-management-server
    // flag.
    mtAgentTenantAPI.setAgentStarted(false, "Agent initializing as not started in bootstrap - ONLY registration can enable...");
		// Must come before policy loading and initPostBootstrap, because those use the agent
		// settings and proxy read here.
		locateAPMAgent();
    loadBootstrapConfiguration();
		// Runs only after the APM settings and policy are loaded; DiagnosticsServer is fetched
		// from the container after it.
		ArgentoPicoContainer.initPostBootstrap();  // now we have info from the APM Agent and policy!!
		diagnosticsServer = ArgentoPicoContainer.getInstance(DiagnosticsServer.class);
		eventLogDir = mtAgentTenantAPI.getInstanceDir() + File.separator + "events";
		// The mkdirs result is ignored, so an existing directory is fine and a failed creation
		// goes unreported here.
		new File(eventLogDir).mkdirs();
		tempDir = mtAgentTenantAPI.getInstanceDir() + File.separator + "tmp";
		new File(tempDir).mkdirs();
		AgentPolicy.getPolicy(); // make sure the policy is loaded and print out our startup status
		// EventProcessor is set up with the event log dir only when the policy allows any security
		// events.
		if (AgentPolicy.isArgentoAllowAnySecurityEvents())
		{
			ArgentoPicoContainer.getInstance(EventProcessor.class).init(eventLogDir);
		}
		mtAgentTenantAPI.log(AgentPolicy.getPolicy().showCSaaSSetup(true).replace("<br>", "\n") + "\n");
		// If shutdown has already happened during the earlier steps, neither registration nor
		// automatic start is attempted.
		if (!mtAgentTenantAPI.isShutdown())
		{
			if (enableCSaaS)
			{
				if (AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL() != null) // URL to the Management Server
				{
					mtAgentTenantAPI.log(">>> Starting registration with the Management Server " +
							                     "and attempting to download updated policy files...");
					// The thread gets this handler so it can call back into sendHeartbeatRequest,
					// along with the tenant config dir for policy files.
					heartbeatThread = new HeartbeatThread(this, getInstallConfigDir());
					// no properties file is passed
					heartbeatThread.launchManagerServerHeartbeatThread(null, ARGENTO_JSON_DYNAMIC_POLICY_FILE,
					                                                   AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL(),
					                                                   AgentPolicy.getPolicy().getManagementServerHeartbeatSec(),
					                                                   AgentPolicy.getPolicy().getManagementServerHeartbeatStartSec());
					mtAgentTenantAPI.log(">>> Done with registration with the Management Server....");
				} else
				{
					// The agent stays not started on this path unless the constructor's
					// no-management-server flag starts it.
					mtAgentTenantAPI.log(">>> NO Management Server defined, will bypass registration...");
				}
			} else
			{
				// Without enableCSaaS there is no registration, so the agent is started here
				// instead of waiting for a heartbeat.
				mtAgentTenantAPI.setAgentStarted(true, "Automatic startup - CSaaS is not enabled for registration...");
			}
		}
		// Vulnerability Assessment needs a way to send results: either enableCSaaS or fake log
		// events must be on.
		if (enableCSaaS || mtAgentTenantAPI.isDoSendFakeLogEvents()) // don't launch if we are not connected for OTEL and we can't send in any events
		{
			// It also needs the policy to enable it and allow security reports, and it never
			// launches under unit testing.
			if (AgentPolicy.getPolicy().isVulnerabilityAssessmentEnabled() && AgentPolicy.isArgentoAllowAnySecurityReports()
					    && !mtAgentTenantAPI.isUnitTesting())
			{
				ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class).launch();
			} else
			{
				mtAgentTenantAPI.log("Vulnerability Assessment will not be launched because it's disabled in policy, property, or Unit Testing...");
			}
		} else
		{
			mtAgentTenantAPI.log("Vulnerability Assessment will not be launched because CSaaS not enable or OTEL can't send in Log Events...");
		}
		mtAgentTenantAPI.logNoMasking("Current Argento Status: "
				                              + diagnosticsServer.showConnectivity().replace("<br>", "\n"));

		// When the policy waits for the first transaction, events are turned off globally at the
		// end of bootstrap.
		if (AgentPolicy.getPolicy().isEventWaitFirstTransaction())
		{
			ArgentoPicoContainer.getInstance(EventUtils.class).disableEventsGlobal();
			mtAgentTenantAPI.log("Events will not be enabled until the first transaction...");
		}
	}

	/**
	 * Chooses a default JSON policy source, copies it to argentoPolicy.json in the tenant config
	 * dir, generates the YAML dynamic policy from it, and processes that YAML with the static
	 * policy.
	 */
	private void loadBootstrapConfiguration() throws Exception
	{
		AgentPolicy agentPolicy = AgentPolicy.getPolicy();
		// Besides building the path, getInstallConfigFile sets isBasePolicy to true, which
		// processPolicyFiles reads below.
		String agentJsonPolicyFile = getInstallConfigFile(ARGENTO_JSON_DYNAMIC_POLICY_FILE);
		String defaultPolicyFile = null;
  	if (mtAgentTenantAPI.isOtel()) 
		{
    	// The override path comes from the OTEL policy property that the constructor reads; when
    	// it is unset, the default OTEL policy in the config dir is used.
    	if(otelPolicyConfigFile != null)
    	{
				// this is an OTEL override, use it as is
				mtAgentTenantAPI.log("Loading overriding or appended OTEL CSA Default Policy from " + otelPolicyConfigFile);
				defaultPolicyFile = otelPolicyConfigFile;
    	} else
    	{
    		defaultPolicyFile = getInstallConfigDir() + File.separator + ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_OTEL;
  			mtAgentTenantAPI.log("Creating default JSON policy for OTEL from: " + ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_OTEL);
    	}
		} else
		{
			defaultPolicyFile = getInstallConfigDir() + File.separator + ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_CSAAS;
			mtAgentTenantAPI.log("Creating default JSON policy for CSAAS from: " + ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_CSAAS);
		}
		// The source path is trimmed so stray whitespace in an override value does not break the
		// copy.
		mtAgentTenantAPI.copyFile(defaultPolicyFile.trim(), agentJsonPolicyFile);
 		mtAgentTenantAPI.log("Default JSON file: " + agentJsonPolicyFile);
		String agentYamlPolicyFile = agentPolicy.loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(false, agentJsonPolicyFile);
		String agentStaticPolicyFile = getInstallConfigFile(ARGENTO_STATIC_POLICY_FILE);
		mtAgentTenantAPI.log("Loading static policy file from " + agentStaticPolicyFile);
		mtAgentTenantAPI.log("Loading dynamic policy file from " + agentYamlPolicyFile);
		// isBasePolicy is true by this point, because getInstallConfigFile ran twice above.
		agentPolicy.processPolicyFiles(false, isBasePolicy, false, agentYamlPolicyFile, agentStaticPolicyFile);
	}
	
	/**
	 * When set to "true", ignoring case, the constructor starts the agent right after bootstrap.
	 */
	private static final String ARGENTO_NO_MANAGEMENT_SERVER_PROPERTY = "argento.no.management.server";
	/**
	 * Defaults to "true"; any other value makes loadAppdProperties read the account key from
	 * config.
	 */
	private static final String ARGENTO_LOAD_ACCOUNT_KEY_REFLECTION_PROPERTY = "argento.load.account.key.reflection";
	public static final String ARGENTO_GENERATED_DYNAMIC_POLICY_FILE = "generatedArgentoPolicy.yml";
	private static final String ARGENTO_STATIC_POLICY_FILE = "argentoStaticPolicy.yml";
	public static final String ARGENTO_JSON_DYNAMIC_POLICY_FILE = "argentoPolicy.json";
	public static final String ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_CSAAS = "argentoDefaultPolicyCSAAS.json";
	public static final String ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_OTEL = "argentoDefaultPolicyOTEL.json";
	/**
	 * Property or environment name whose value replaces the default OTEL policy source.
	 */
	private static final String ARGENTO_OTEL_OVERRIDE_POLICY_FILE = "otel.javaagent.csa.policy.configuration-file";
	/**
	 * Constructor when we are in Tenant Mode NOT Replicator Mode; bootstraps the agent
	 */
	public BootstrapLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, NetworkUtilities networkUtilities,
	                            AuthUtilities authUtilities,
	                            HandlerUtils handlerUtils,
	                            ProtocolUtilities protocolUtilities,
	                            ServletUtils servletUtils,
	                            LearnedEventUtils learnedEventUtils)
	{
		// Runs before any settings are loaded, so it prints whatever the static fields hold now,
		// which is UNDEFINED on a first construction unless setters have already run.
		mtAgentTenantAPI.log(">>>>>>>>>>>>>>>>>>>> Bootstrapping Argento Agent, "
				                     +
				                     " Application: " + appdAppName + ", " +
				                     " Tier: " + appdTierName + ", " +
				                     " Node: " + appdNodeName + 
				                     ", Account Key: " + appdAccountAccessKey +
				                     ", Account Name: " + appdAccountName 
																);
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		// CSaaS is enabled unless running OTEL without sending to CSaaS
    enableCSaaS = !mtAgentTenantAPI.isOtel() || mtAgentTenantAPI.isOtelSendCSaasEnabled(); 
 		
		// The collaborators are assigned before bootstrapArgento, which uses them.
		this.networkUtilities = networkUtilities;
		this.authUtilities = authUtilities;
		this.handlerUtils = handlerUtils;
		this.protocolUtilities = protocolUtilities;
		this.servletUtils = servletUtils;
		this.learnedEventUtils = learnedEventUtils;
    // Only "true", ignoring case, sets the flag; the default "false" leaves the agent waiting for
    // registration.
    noArgentoManagementServer = 
                              MTAgentTenantAPI.getPropertyOrEnv(ARGENTO_NO_MANAGEMENT_SERVER_PROPERTY, "false").
                                                                 equalsIgnoreCase("true");
    loadAccountKeyReflection = 
                                     MTAgentTenantAPI.getPropertyOrEnv(ARGENTO_LOAD_ACCOUNT_KEY_REFLECTION_PROPERTY, "true").
                                                                 equalsIgnoreCase("true");
    // Null when unset, which makes loadBootstrapConfiguration fall back to the default OTEL
    // policy.
    otelPolicyConfigFile = MTAgentTenantAPI.getPropertyOrEnv(ARGENTO_OTEL_OVERRIDE_POLICY_FILE);
		// Set before bootstrapArgento, so getInstance() already returns this object when
		// heartbeats started during bootstrap call sendHeartbeatRequest.
		instance = this;
		try
		{
			mtAgentTenantAPI.log("Bootstrap Load Handler loaded into the Tenant Class Loader " +
					                     this.getClass().getClassLoader() +
					                     ", Agent Tenant is " + getAgentTenant());
			mtAgentTenantAPI.log("+++++++++++++++++++++ Bootstrapping Agent inside " + this.getClass().getSimpleName() + " as tenant " +
					                     getAgentTenant().getName() + " +++++++++++++++++++++");
			bootstrapArgento();
			// The forced start is skipped under unit testing, even when the flag is set.
			if (noArgentoManagementServer && !mtAgentTenantAPI.isUnitTesting()) 
      {
				mtAgentTenantAPI.setAgentStarted(true, "Started because there is no SecureApp Server set to register with...");
      }
		} catch (Exception e)
		{
			// Matching is done on exception text. This failure shuts the agent down and returns
			// before the DONE log.
			if (e.toString().contains("Not a SaaS APM Controller"))
			{
				ArgentoPicoContainer.argentoShutdown("Argento Bootstrap Failure: " + e.getMessage());
				return;
			}
			// Any other failure is logged with its stack trace and recorded through setErrorMsg,
			// but construction still completes.
			mtAgentTenantAPI.logError("Could not initialize Handler BootstrapLoadHandler: " + mtAgentTenantAPI.getStackTrace(e));
			setErrorMsg("Could not initialize Handler BootstrapLoadHandler");
		}
		mtAgentTenantAPI.log("+++++++++++++++++++++ DONE Bootstrapping Agent inside " + this.getClass().getSimpleName()
				                     + " , now loading Handlers +++++++++++++++++++++");
	}

	/**
	 * Set to true by getInstallConfigFile before it is passed to processPolicyFiles.
	 */
	private boolean isBasePolicy = false;

	/**
	 * Makes sure the full request is logged once, on the first heartbeat and not on a registration
	 * call.
	 */
	private boolean firstHeartbeat = true;

  /**
   * Updated from each non-error response unless that response requested shutdown.
   */
  private boolean securityEnabled = false;
  /**
   * Also set by setBlockingEnabledFromHeartbeat; sent back to the server in each request.
   */
  private boolean blockingEnabled = false;

	public boolean isSecurityEnabled()
	{
		return securityEnabled;
	}

	public void setBlockingEnabledFromHeartbeat(boolean isBlockingEnabled)
	{
		blockingEnabled = isBlockingEnabled;
	}

	public boolean isBlockingEnabledFromHeartbeat()
	{
		return blockingEnabled;
	}

	/**
	 * Stops startTheAgent from creating more than one start thread; it is never reset.
	 */
	private boolean isAgentStarting = false;
	
	/**
	 * Builds the heartbeat/registration request, sends it to the Management Server and applies the response
	 */
	public ManagementResponse sendHeartbeatRequest(boolean isHeartbeat, String serverURL,
	                                             String dir, String propertiesFileName, long stamp, boolean forceUpdate)
			throws Exception
	{
		// The policy version must parse as an int; a NumberFormatException reaches the caller
		// before anything is sent.
		int version = Integer.parseInt(AgentPolicy.getPolicy().getVersion());

		// anything queued up?
		List<String> requestResponse = null;
		// Queued entries are copied and then the queue is cleared, so each one is sent once.
		// requestResponse stays null when nothing is queued.
		if (heartbeatThread.getNextRequestResponse() != null && heartbeatThread.getNextRequestResponse().size() > 0)
		{
			requestResponse = new ArrayList<>();
			requestResponse.addAll(heartbeatThread.getNextRequestResponse());
			heartbeatThread.getNextRequestResponse().clear();
		}

		// Identity comes from getters that follow the thread's replicator name, while the account
		// key and name are read straight from the static fields.
		ManagementRequest heartbeatRequest = new ManagementRequest(0, mtAgentTenantAPI.getInstance(),
		                                                           propertiesFileName, stamp, forceUpdate, version,
		                                                           getNodeUUID(),
		                                                           getAppdNodeName(),
		                                                           getAppdTierName(),
		                                                           getAppdAppName(),
		                                                           appdAccountAccessKey,
		                                                           appdAccountName,
		                                                           mtAgentTenantAPI.getVersion(),
		                                                           mtAgentTenantAPI.isAgentStarted(), 
                                                               mtAgentTenantAPI.isAgentEnabled(), 
                                                               getInstance().
                                                                                isBlockingEnabledFromHeartbeat(),
		                                                           mtAgentTenantAPI.isDocker(),
		                                                           mtAgentTenantAPI.isOtel(),
		                                                           mtAgentTenantAPI.isOnPrem(),
		                                                           System.getProperty("user.name"),
		                                                           mtAgentTenantAPI.getAgentPlatformType(),
		                                                           mtAgentTenantAPI.getCombinedAgentMode(),
		                                                           servletUtils.getApplicationServerType(),
		                                                           mtAgentTenantAPI.getCommandLine(),
		                                                           System.getProperty("java.version"),
		                                                           System.getProperty("java.vendor"),
		                                                           System.getProperty("os.version"),
		                                                           System.getProperty("os.name"),
		                                                           mtAgentTenantAPI.getLogErrors(),
		                                                           // errors from logging
		                                                           learnedEventUtils.getLearnedEventMap().size(),
		                                                           // number of learned keys
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().batchEventsSent,
                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().eventsSent,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().eventsSentSuccessful,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().reportEventsSent,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().reportFragmentsSent,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().reportFragmentsSentSuccessful
		                                                           ,
                                                               ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class).getVulnerabilityAssessmentChecks(),
                                                               ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class).getVulnerabilityAssessmentTime(),
                                                               new Date(ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class).getStartStamp()).toString(),
                                                               ArgentoPicoContainer.getInstance(VulnerabilityAssessment.class).getVaLibs().getJarsQueuedToCheck(),
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().eventsDropped,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().batchEventsSentWithErrors,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().batchEventsSentWithParsingErrors,
		                                                           ArgentoPicoContainer.getInstance(EventProcessor.class).
                                                               getAgentReportAndEventTestMetrics().batchEventsSentWithSizeErrors,
		                                                           GenericEvent.getMaxGenericEventsPerTransaction(),
		                                                           ExceptionEvent.getMaxExceptionEventsPerTransaction(),
		                                                           PermissionEvent.getMaxPermissionEventsPerTransaction(),
		                                                           GenericEvent.getExceededMaxGenericEventsPerTransaction(),
		                                                           ExceptionEvent.getExceededMaxExceptionEventsPerTransaction(),
		                                                           PermissionEvent.getExceededMaxPermissionEventsPerTransaction(),
		                                                           mtAgentTenantAPI.isHttpProxy(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getRequests(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getErrors(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getRefreshRequests(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getRefreshErrors(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getCurrentAccessToken(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getCurrentRefreshToken(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getTokenExpiration(),
		                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getLastError() != null ?
				                                                           ArgentoPicoContainer.getInstance(AuthUtilities.class).getLastError() : "No Errors",
		                                                           networkUtilities.getHttpRequests(),
		                                                           // requests including auth stuff
		                                                           networkUtilities.getHttpRequestBytes(),
		                                                           // size of data sent
		                                                           networkUtilities.getHttpRequestBytesMax(),
		                                                           networkUtilities.getHttpResponseBytes(),
		                                                           networkUtilities.getHttpErrors(),
		                                                           // number of send errors
		                                                           networkUtilities.getHttpBadTokenErrors(),
		                                                           // number of bad token errors
		                                                           networkUtilities.getHttpNoTokenErrors(),
		                                                           // there was no Token I could use
		                                                           mtAgentTenantAPI.getOtelImplementations(), // otel
		                                                           mtAgentTenantAPI.getOtelStartSpans(),
		                                                           mtAgentTenantAPI.getOtelEndSpans(),
		                                                           networkUtilities.getLastHttpError() != null ?
				                                                           networkUtilities.getLastHttpError() : "No Errors",
		                                                           requestResponse // list of responses from the server
		);
		// Stored before sending, so the last request is kept even if the send then throws.
		lastHeartbeatRequest = heartbeatRequest;

		// Only a heartbeat, not a registration call, can use up the one-time full log.
		if (isHeartbeat && firstHeartbeat)
		{
			firstHeartbeat = false;
			mtAgentTenantAPI.log("\n\nFirst Agent Heartbeat Information==>\n" +
					                     heartbeatRequest.toString().replace("<br>", "\n") + "\n");
		}
		byte[] payloadBytes = protocolUtilities.serialize(heartbeatRequest);
		String payloadType = protocolUtilities.getContentType();
		StringBuilder errorBuffer = new StringBuilder();
		ManagementResponse heartbeatResponse = null;
		// Under unit testing, no network call is made: a fixed response with UUID, security and
		// blocking set is built, and its policy content is read from a copy of the default CSAAS
		// policy.
		if (mtAgentTenantAPI.isUnitTesting())
		{
			// simulate the essential result
			heartbeatResponse = new ManagementResponse();
			heartbeatResponse.has_policy_content = true;
			heartbeatResponse.node_uuid = "UUID";
			heartbeatResponse.security_enabled = true;
			heartbeatResponse.blocking_enabled = true;
			mtAgentTenantAPI.copyFile(getInstallConfigDir() + File.separator + ARGENTO_DEFAULT_JSON_DYNAMIC_POLICY_FILE_CSAAS,
			                getInstallConfigDir() + File.separator + ARGENTO_JSON_DYNAMIC_POLICY_FILE);
			heartbeatResponse.policy_file_content = mtAgentTenantAPI.readFromFile(getInstallConfigDir() + File.separator + ARGENTO_JSON_DYNAMIC_POLICY_FILE);
		} else
		{
			// The label passed to the request is "Heartbeat" or "Registration", depending on
			// isHeartbeat.
			byte[] managementResponseBytes = networkUtilities.genericHTTPRequest(false, serverURL, isHeartbeat ? "Heartbeat" :
					                                                                                     "Registration",
			                                                                     "POST", payloadType,
			                                                                     payloadBytes, errorBuffer);
			// A null body means the request failed; the collected error text becomes the exception
			// thrown to the caller.
			if (managementResponseBytes == null)
			{
				throw new Exception(errorBuffer.toString());
			}
			heartbeatResponse =
					protocolUtilities.deserialize(managementResponseBytes, ManagementResponse.class);
		}

		// Error responses skip every state update and are returned unchanged.
		if (!heartbeatResponse.is_error) // was an OK response from the Management server
		{
			if (heartbeatResponse.shutdown)
			{
				ArgentoPicoContainer.argentoShutdown("Normal Shutdown: CSA Server Requested Shutdown");
				// Returning here leaves the security and blocking flags as they were before this
				// response.
				return heartbeatResponse;  // this will stop anything from happening
			}
      
			securityEnabled = heartbeatResponse.security_enabled;
			blockingEnabled = heartbeatResponse.blocking_enabled;

			if (heartbeatResponse.has_policy_content)
			{
        // This only counts responses that carry policy content; the policy content itself is not
        // handled in this method.
        heartbeatThread.updatedFiles += 1;  
			}
      // The UUID changes only for a non-empty value that differs ignoring case. For example, "abc"
      // followed by "ABC" keeps "abc". whenRegistered is reset on each such change.
      // A replicator thread compares with, and keeps, its own mapped UUID, so the shared one stays the node's.
      if (!handlerUtils.isNullOrEmpty(heartbeatResponse.node_uuid) && !getNodeUUID().equalsIgnoreCase(heartbeatResponse.node_uuid))
      {
        // On a replicator thread the shared UUID is left unchanged; the new UUID is stored only in
        // that replicator's mapping below.
        if (getReplicatorName() == null) nodeUUID = heartbeatResponse.node_uuid; // make sure you do this first so security enabled/disabled will be correct in timing
				mtAgentTenantAPI.log("Node UUID is set to " + heartbeatResponse.node_uuid + " from a registration response, agent is " + 
                             (heartbeatResponse.security_enabled?"enabled" : "disabled"));
        if (!heartbeatResponse.security_enabled)
        {
				  mtAgentTenantAPI.log("We have a successful registration BUT we are not enabled...");
        }
        // Holds the time since startup at the moment the UUID changed.
        whenRegistered = mtAgentTenantAPI.getTimeSinceStartup();	
        // isReplicatorMode is static, but setUUIDForReplicatorName stores nothing unless the
        // current thread has a replicator name.
        if (isReplicatorMode)
        {
        	// map to the thread local replicator name
          setUUIDForReplicatorName(heartbeatResponse.node_uuid);
        }
      }
      // Did we just get enabled/disabled?
      if (heartbeatResponse.security_enabled && mtAgentTenantAPI.isDynamicServiceEnabled())
      {
        // A not-yet-started agent is started asynchronously; an agent that is started but disabled
        // is re-enabled through the heartbeat thread.
        if (! mtAgentTenantAPI.isAgentStarted())
        {
          startTheAgent();
        } else if (!mtAgentTenantAPI.isAgentEnabled())
        {
          // Was disabled by some other type of process or manual setting
          heartbeatThread.setAgentEnabled(true, "security_enabled is now enabled for the Agent via Heartbeat...");
        }
      } else if (!mtAgentTenantAPI.isUnitTesting() && mtAgentTenantAPI.isAgentEnabled())
      {
          // This branch runs whenever the condition above is false, for example when security is
          // enabled but the dynamic service is off, as long as the agent is enabled and this is
          // not unit testing.
          heartbeatThread.setAgentEnabled(false, "security_enabled is now disabled for the Agent via Heartbeat...");
      }
		}
		return heartbeatResponse;
	}
	
	private void startTheAgent()
	{
		// Later calls return at once, even after the start thread has finished.
		if (isAgentStarting) return;
		isAgentStarting = true;
		// The delay comes from argento.wait.startup.ms, default "0"; a non-numeric value throws on
		// the caller's thread before any thread is created.
		long waitTime = Long.parseLong(MTAgentTenantAPI.getPropertyOrEnv("argento.wait.startup.ms", "0"));
		Thread t = new Thread("Cisco-Argento-Agent-Start-Thread")
		{
			@Override
			public void run()
			{
				if (waitTime > 0)
				{
					long waited = 0;
					// Integer division truncates: 2500 ms gives 2 one-second sleeps, and 500 ms
					// gives 0, so there is no wait.
					long waitSeconds = waitTime/1000;
					mtAgentTenantAPI.log("Will start the Agent after waiting " + waitSeconds + " seconds...");
				  // Post-increment: with waitSeconds 3, the checks 0<3, 1<3 and 2<3 pass, giving 3
				  // sleeps. A shutdown ends the wait early.
				  while (!mtAgentTenantAPI.isShutdown() && waited++ < waitSeconds)
					{
						try
						{
							Thread.sleep(1000L);
						} catch (Exception ignored)
						{
						}
					}
				}
				// Reached after the wait loop either way, including when the loop ended because of
				// shutdown.
				mtAgentTenantAPI.setAgentStarted(true, "Successful registration is starting Agent via Heartbeat...");
			}
		};
		// As a daemon thread it does not keep the JVM alive during a pending startup delay.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * @return whether a node UUID has been received from a registration
	 */
	public boolean isRegistered()
	{
		// Checks only the shared nodeUUID, not any replicator mapping, so a UUID received on a
		// replicator thread does not count here.
		return !nodeUUID.equals(UNDEFINED);
	}

	private boolean isReallyUpdate(File existingFile, byte[] newContent) throws Exception
	{
		// A missing file gives false; otherwise the result is true only when the existing bytes
		// equal newContent exactly.
		if (!existingFile.exists()) return false;
		// Read the content of the existing file
		byte[] existingBytes = Files.readAllBytes(existingFile.toPath());
		return Arrays.equals(existingBytes, newContent);
	}

	/**
	 * Temp dir can be multitenant
	 * 
	 * @return temp dir for this tenant
	 */
	public String getTempDir()
	{
		String replicatorName = getReplicatorName();
		// Threads with no replicator name use the tenant's instance tmp dir created at bootstrap.
		if (replicatorName == null) return tempDir;
		// For a replicator, the path is built from the replicator name alone, so it resolves
		// against the process working directory and is not created here.
		return replicatorName + File.separator + "tmp";
	}

	/**
	 * Builds the path of a config file in the tenant config dir; also marks the policy as the base policy
	 * @return path of the config file
	 */
	private String getInstallConfigFile(String configFile) throws Exception
	{
		// A side effect of every call; loadBootstrapConfiguration depends on it before
		// processPolicyFiles runs.
		isBasePolicy = true;
		return getInstallConfigDir() + File.separator + configFile;
	}

	public String getInstallConfigDir()
	{
		// The config dir is resolved by the tenant's name through the tenant API.
		return mtAgentTenantAPI.getTenantConfigDir(getTenantName());
	}
	private String getTenantName()
	{
		// Uses the tenant inherited from TenantLoadHandler.
		return getAgentTenant().getName();
	}
}

/*
 * Holds one agent policy as a JSON tree: the static YAML policy with the dynamic YAML policy
 * merged over it, plus the permission rules taken from it. Readers go through getPolicy, a
 * volatile reference that starts as an empty policy, so every getter returns its default until
 * files are processed. Typed getters walk dotted paths with at and fall back to defaults; the
 * static flags combine property or environment values with the current policy. A download writes
 * the JSON file, regenerates the YAML from it, processes that over the static file kept from
 * start-up, and only then swaps the new policy in.
 */
package com.cisco.argento.management;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The policy: the static policy file with the dynamic policy (generated from the JSON policy) over it. One
 * policy is current; a new one is built from a management server download and then made current.
 */
public class AgentPolicy {

	/**
	 * Property names read through MTAgentTenantAPI.getPropertyOrEnv.
	 */
	private static final String ALLOW_RETRANSMIT_EVENTS_PROPERTY = "argento.allow.retransmit.events";
	private static final String ALLOW_SECURITY_EVENTS_PROPERTY = "argento.allow.security.events";
	private static final String ALLOW_SECURITY_REPORTS_PROPERTY = "argento.allow.security.reports";
	private static final String USE_SOCKET_TRACING_PROPERTY = "argento.use.socket.tracing";
	private static final String DISABLE_BLOCKING_PROPERTY = "argento.disable.blocking";
	private static final String ONPREM_DO_BASIC_PROPERTY = "argento.onprem.basic";

	/**
	 * Two mappers over one tree model: JSON for parsing downloads and printing, YAML for the
	 * policy files.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

	/**
	 * Replaced whole rather than edited in place, so a reader sees either the old policy or the
	 * new one.
	 */
	private static volatile AgentPolicy currentPolicy = new AgentPolicy();
	/**
	 * Set by updateDynamicPolicyFileFromMgmtServer to the number of milliseconds that update took,
	 * not to a clock time.
	 */
	private static volatile long lastPolicyUpdateTime;
	/**
	 * Kept from the start-up load, so a policy downloaded later is processed over the same static policy.
	 */
	private static String staticPolicyFile;

	/** The static policy with the dynamic one merged over it; empty until files are processed. */
	private JsonNode policy = jsonMapper.createObjectNode();
	/** Read from the policy once it is processed, since every permission check goes through them. */
	private List<PermissionRule> permissionRules = new ArrayList<>();
	/**
	 * Both strings hold the dynamic policy only, not the merged one: the JSON string is the
	 * dynamic tree pretty-printed, and the YAML string is the file as read.
	 */
	private String configStringJson;
	private String configStringYaml;

	/**
	 * One rule of the dynamic policy: a permission of this type whose name matches the pattern ('*' as a
	 * wildcard) and whose actions hold one of these actions ("*" for any) is blocked when block is set.
	 */
	public static class PermissionRule {
		/**
		 * Filled by Jackson from each entry of permission_rules. A field missing from the entry
		 * stays null or false, and an entry with a key other than these four makes processing
		 * fail.
		 */
		public String type;
		public String name;
		public String actions;
		public boolean block;
	}

	public static AgentPolicy getPolicy() {
		return currentPolicy;
	}

	/**
	 * A fresh, empty policy that is not current until updateDynamicPolicyFileFromMgmtServer sets
	 * it.
	 */
	public static AgentPolicy getNewPolicy() {
		return new AgentPolicy();
	}

	public static long getLastPolicyUpdateTime() {
		return lastPolicyUpdateTime;
	}

	private static boolean getPropertyFlag(String property, String defaultValue) {
		// Only the text true, in any case, turns a flag on; any other value, such as yes or 1,
		// reads as false.
		return MTAgentTenantAPI.getPropertyOrEnv(property, defaultValue).equalsIgnoreCase("true");
	}

	// ====================================== static flags ======================================

	public static boolean isAllowArgentoRetransmitEventsProperty() {
		return getPropertyFlag(ALLOW_RETRANSMIT_EVENTS_PROPERTY, "true");
	}

	/**
	 * Blocking needs the policy's blocking, the heartbeat's blocking_enabled, and no property disabling it.
	 */
	public static boolean isAllowRuntimeBlocking() {
		BootstrapLoadHandler bootstrapLoadHandler = BootstrapLoadHandler.getInstance();
		// All four conditions must hold: blocking.enabled is true in the current policy, the
		// bootstrap handler exists, its heartbeat allows blocking, and argento.disable.blocking is
		// not true. For example, blocking on in the policy with the heartbeat off gives false.
		return getPolicy().getBoolean("blocking.enabled", false) && bootstrapLoadHandler != null
				&& bootstrapLoadHandler.isBlockingEnabledFromHeartbeat() && !isDisableBlockingOnCurrentPolicy();
	}

	public static boolean isArgentoAllowAnySecurityEvents() {
		// The property and the policy must both allow; both default to true, and either one set to
		// false turns the feature off.
		return getPropertyFlag(ALLOW_SECURITY_EVENTS_PROPERTY, "true")
				&& getPolicy().getBoolean("events.allow_security_events", true);
	}

	public static boolean isArgentoAllowAnySecurityReports() {
		return getPropertyFlag(ALLOW_SECURITY_REPORTS_PROPERTY, "true")
				&& getPolicy().getBoolean("events.allow_security_reports", true);
	}

	public static boolean isArgentoUseSocketTracing() {
		return getPropertyFlag(USE_SOCKET_TRACING_PROPERTY, "true") && getPolicy().getBoolean("events.socket_tracing", true);
	}

	/**
	 * Reads only the property, not the policy.
	 */
	public static boolean isDisableBlockingOnCurrentPolicy() {
		return getPropertyFlag(DISABLE_BLOCKING_PROPERTY, "false");
	}

	public static boolean isOnPremDoBasic() {
		return getPropertyFlag(ONPREM_DO_BASIC_PROPERTY, "false");
	}

	// ====================================== reading keys ======================================

	/** The node at a dotted path, or null. */
	private JsonNode at(String path) {
		// For example, management_server.auth_service.url walks three fields from the root. A
		// missing field, a JSON null, or a step through a non-object (where get returns null)
		// gives null, so the caller's default applies.
		JsonNode node = policy;
		for (String part : path.split("\\.")) {
			node = node.get(part);
			if (node == null || node.isNull()) {
				return null;
			}
		}
		return node;
	}

	private String getString(String path, String defaultValue) {
		JsonNode node = at(path);
		return node != null ? node.asText() : defaultValue;
	}

	private long getLong(String path, long defaultValue) {
		JsonNode node = at(path);
		// A node that cannot be read as a number, such as text that does not parse, also gives the
		// default.
		return node != null ? node.asLong(defaultValue) : defaultValue;
	}

	private boolean getBoolean(String path, boolean defaultValue) {
		JsonNode node = at(path);
		return node != null ? node.asBoolean(defaultValue) : defaultValue;
	}

	private List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		JsonNode node = at(path);
		if (node != null) {
			// Each element of an array becomes its text; a scalar has no elements and gives an
			// empty list.
			node.forEach(element -> list.add(element.asText()));
		}
		return list;
	}

	// ====================================== getters ======================================

	/** The policy version, an integer string. */
	public String getVersion() {
		// Returned as text; processPolicyFiles refuses a merged policy whose version does not
		// parse as an integer.
		return getString("version", "0");
	}

	public String getSendRegistrationMgmtServiceURL() {
		return getString("management_server.registration_url", null);
	}

	public long getManagementServerHeartbeatSec() {
		return getLong("management_server.heartbeat_sec", 60);
	}

	public long getManagementServerHeartbeatStartSec() {
		return getLong("management_server.heartbeat_start_sec", 10);
	}

	public boolean isManagementServerIsAuthService() {
		return getBoolean("management_server.auth_service.enabled", false);
	}

	public String getAuthServiceURL() {
		return getString("management_server.auth_service.url", null);
	}

	public String getAuthServiceUser() {
		return getString("management_server.auth_service.user", null);
	}

	public String getAuthServicePassword() {
		return getString("management_server.auth_service.password", null);
	}

	public long getAuthServiceFailureModeCount() {
		return getLong("management_server.auth_service.failure_mode_count", 3);
	}

	public long getAuthServiceFailureModeFactor() {
		return getLong("management_server.auth_service.failure_mode_factor", 1);
	}

	public String[] getSendEventSecurityMgmtServiceURLs() {
		return getStringList("events.security_event_urls").toArray(new String[0]);
	}

	public String getSendEventReportMgtServiceURL() {
		return getString("events.reporting_url", null);
	}

	public boolean isSendEventUsingGzip() {
		return getBoolean("events.use_gzip", false);
	}

	public boolean isEventLog() {
		return getBoolean("events.event_log", false);
	}

	public boolean isEventWaitFirstTransaction() {
		return getBoolean("events.wait_first_transaction", false);
	}

	public long getEventBatchFlushSize() {
		return getLong("events.batch_flush_size", 100);
	}

	public long getEventBatchFlushTimeMs() {
		return getLong("events.batch_flush_time_ms", 5000);
	}

	public int getEventThreadPoolSize() {
		return (int) getLong("events.thread_pool_size", 2);
	}

	public long getEventMaxTaskWaitingQueueSize() {
		return getLong("events.max_task_waiting_queue_size", 100);
	}

	public int getEventThreadRetransmissionBatchSize() {
		return (int) getLong("events.retransmission_batch_size", 50);
	}

	public long getEventThreadRetransmissionMaxQueueSize() {
		return getLong("events.retransmission_max_queue_size", 500);
	}

	public long getEventReportingRetries() {
		return getLong("events.reporting_retries", 3);
	}

	public long getEventReportingRetryInterval() {
		return getLong("events.reporting_retry_interval_ms", 5000);
	}

	public long getMaxReportingEventSize() {
		return getLong("events.max_reporting_event_size", 1000000);
	}

	public int getMaxFragmentsPerReportingEvent() {
		return (int) getLong("events.max_fragments_per_reporting_event", 100);
	}

	public String[] getBeaconAddresses() {
		return getStringList("events.beacon_addresses").toArray(new String[0]);
	}

	public int[] getBeaconPorts() {
		// Each entry is parsed as an integer, so a non-numeric entry throws NumberFormatException.
		return getStringList("events.beacon_ports").stream().mapToInt(Integer::parseInt).toArray();
	}

	public long getMaxEventTrackLearnedEvents() {
		return getLong("events.max_learned_events", 1000);
	}

	public boolean isArgentoUseStackLearnedEvents() {
		return getBoolean("events.use_stack_learned_events", false);
	}

	public boolean isActiveSerialization() {
		return getBoolean("serialization.active", true);
	}

	public boolean isBlockSerialization() {
		return getBoolean("serialization.block", false);
	}

	public boolean isOverrideOnlySerialization() {
		return getBoolean("serialization.override_only", false);
	}

	public List<String> getIgnoreSerializedClasses() {
		return getStringList("serialization.ignore_classes");
	}

	public boolean isVulnerabilityAssessmentEnabled() {
		return getBoolean("vulnerability_assessment.enabled", true);
	}

	public List<PermissionRule> getPermissionRules() {
		// The list built when the policy was processed, not re-read from the tree on each call.
		return permissionRules;
	}

	/** Addresses (an IP, or a pattern with '*') that no socket may connect to or accept from. */
	public List<String> getBlockedAddresses() {
		return getStringList("blocked_addresses");
	}

	public String getDecryptedConfigStringJson() {
		return configStringJson;
	}

	public String getDecryptedConfigStringYaml() {
		return configStringYaml;
	}

	public String showCSaaSSetup(boolean withPolicy) {
		StringBuilder sbuf = new StringBuilder();
		// Lines are separated by br tags for display. The Allowed lines and the blocking property
		// come from static methods that read the current policy; the other lines read this policy.
		sbuf.append("<br>Argento CSaaS Setup==>");
		sbuf.append("<br>Policy Version: " + getVersion());
		sbuf.append("<br>CSaaS Enabled: " + BootstrapLoadHandler.isEnableCSaaS());
		sbuf.append("<br>Management Server: " + getSendRegistrationMgmtServiceURL());
		sbuf.append("<br>Heartbeat Every: " + getManagementServerHeartbeatSec() + " seconds, starting after "
				+ getManagementServerHeartbeatStartSec() + " seconds");
		sbuf.append("<br>Auth Service: " + (isManagementServerIsAuthService() ? getAuthServiceURL() : "None"));
		sbuf.append("<br>Security Events To: " + String.join(", ", getSendEventSecurityMgmtServiceURLs()));
		sbuf.append("<br>Reporting Events To: " + getSendEventReportMgtServiceURL());
		sbuf.append("<br>Security Events Allowed: " + isArgentoAllowAnySecurityEvents());
		sbuf.append("<br>Security Reports Allowed: " + isArgentoAllowAnySecurityReports());
		sbuf.append("<br>Policy Blocking: " + getBoolean("blocking.enabled", false));
		sbuf.append("<br>Blocking Disabled By Property: " + isDisableBlockingOnCurrentPolicy());
		sbuf.append("<br>Permission Rules: " + getPermissionRules().size());
		sbuf.append("<br>Blocked Addresses: " + getBlockedAddresses());
		sbuf.append("<br>Vulnerability Assessment: " + isVulnerabilityAssessmentEnabled());
		if (withPolicy) {
			sbuf.append("<br>Policy: " + configStringJson);
		}
		return sbuf.toString();
	}

	// ====================================== files ======================================

	/**
	 * Writes generatedArgentoPolicy.yml beside the JSON policy, unless it exists, is newer and no force is asked.
	 *
	 * @return the path of the YAML policy
	 */
	public String loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(boolean force, String jsonPolicyFile)
			throws Exception {
		File jsonFile = new File(jsonPolicyFile);
		// Written in the JSON file's directory under BootstrapLoadHandler's generated file name.
		File yamlFile = new File(jsonFile.getAbsoluteFile().getParentFile(),
				BootstrapLoadHandler.ARGENTO_GENERATED_DYNAMIC_POLICY_FILE);
		// Regenerated when forced, when missing, or when older than the JSON. For example, a JSON
		// policy edited after the last run is converted again, while an untouched one reuses the
		// existing YAML.
		if (force || !yamlFile.exists() || yamlFile.lastModified() < jsonFile.lastModified()) {
			JsonNode json = jsonMapper.readTree(jsonFile);
			// Checked before writing, so a file that is not a JSON object never replaces the YAML.
			if (json == null || !json.isObject()) {
				throw new Exception("Policy file " + jsonPolicyFile + " does not hold a JSON object");
			}
			yamlMapper.writeValue(yamlFile, json);
		}
		return yamlFile.getPath();
	}

	/**
	 * Loads the static policy, then the dynamic YAML policy over it, into this policy.
	 */
	public void processPolicyFiles(boolean isReplicator, boolean isBasePolicy, boolean isHeartbeat,
			String yamlPolicyFile, String staticPolicyFile) throws Exception {
		// Both files are read as YAML; when the static tree is an object it becomes the merge
		// target itself.
		JsonNode staticPolicy = yamlMapper.readTree(new File(staticPolicyFile));
		JsonNode dynamicPolicy = yamlMapper.readTree(new File(yamlPolicyFile));
		ObjectNode merged = staticPolicy != null && staticPolicy.isObject() ? (ObjectNode) staticPolicy
				: jsonMapper.createObjectNode();
		if (dynamicPolicy != null && dynamicPolicy.isObject()) {
			merge(merged, dynamicPolicy);
		}
		// Runs before anything is assigned, so a version such as 2.1 throws and leaves this
		// policy's tree and rules as they were.
		Integer.parseInt(merged.path("version").asText("0")); // a version that is not an integer is refused
		List<PermissionRule> rules = new ArrayList<>();
		// Converted before the assignments below for the same reason: a rule that cannot be
		// converted throws before the policy changes.
		merged.path("permission_rules").forEach(rule -> rules.add(jsonMapper.convertValue(rule, PermissionRule.class)));
		policy = merged;
		permissionRules = rules;
		configStringYaml = new String(Files.readAllBytes(new File(yamlPolicyFile).toPath()), StandardCharsets.UTF_8);
		configStringJson = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(dynamicPolicy);
		// The first static file processed is kept, and a base policy always replaces it; later
		// downloads are processed over it.
		if (isBasePolicy || AgentPolicy.staticPolicyFile == null) {
			AgentPolicy.staticPolicyFile = staticPolicyFile;
		}
	}

	/**
	 * Merges in place. Nested objects are merged key by key; any other value replaces the target's
	 * value whole. For example, static events {use_gzip: false, batch_flush_size: 100} and dynamic
	 * events {use_gzip: true} give events {use_gzip: true, batch_flush_size: 100}. An array in the
	 * dynamic policy replaces the static array rather than adding to it.
	 */
	private static void merge(ObjectNode target, JsonNode source) {
		Iterator<Map.Entry<String, JsonNode>> fields = source.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode existing = target.get(field.getKey());
			if (existing != null && existing.isObject() && field.getValue().isObject()) {
				merge((ObjectNode) existing, field.getValue());
			} else {
				target.set(field.getKey(), field.getValue());
			}
		}
	}

	/**
	 * Writes the downloaded JSON policy, converts and processes it into this policy, then makes this policy
	 * current. Content that is not a JSON policy throws, and the current policy stays.
	 */
	public void updateDynamicPolicyFileFromMgmtServer(String replicatorName, boolean isHeartbeat, String content,
			String jsonDynamicPolicyFile) throws Exception {
		long startStamp = System.currentTimeMillis();
		// Validated before any file is written, so bad content leaves both the JSON file and the
		// current policy unchanged.
		JsonNode json = jsonMapper.readTree(content);
		if (json == null || !json.isObject()) {
			throw new Exception("Policy content from the Management Server is not a JSON policy");
		}
		File jsonFile = new File(jsonDynamicPolicyFile);
		jsonFile.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(jsonFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// Forced, so the YAML is always rebuilt from the content just written, whatever the file
		// times say.
		String yamlPolicyFile = loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(true, jsonDynamicPolicyFile);
		// Processed over the static file kept from start-up; a non-null replicatorName is passed
		// as isReplicator.
		processPolicyFiles(replicatorName != null, false, isHeartbeat, yamlPolicyFile, staticPolicyFile);
		// Made current only after processing has succeeded, so a throw anywhere above keeps the
		// old policy current.
		currentPolicy = this;
		lastPolicyUpdateTime = System.currentTimeMillis() - startStamp;
	}
}

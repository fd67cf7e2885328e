/*
 * Holds one registration or heartbeat request as plain public fields, filled once by a single
 * constructor that copies each argument into the field at the same position, and rendered for
 * display by reflection in toString. No method checks or derives any value: the fields hold what
 * the caller passed. toString reports whatever the fields hold when it is called, including any
 * change made after construction. The snake_case field names appear verbatim in that output.
 */
package com.cisco.argento.management;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * The registration/heartbeat request sent to the Management Server: who this node is, its state and its
 * figures, plus the answers to the commands the server asked for in the last response.
 */
public class ManagementRequest {

	// request and policy
	public int request_type;
	/**
	 * Every field is public and non-final, so any caller can overwrite a value after construction;
	 * nothing here keeps the groups consistent with each other, for example events_sent_successful
	 * is not checked against events_sent.
	 */
	public String instance;
	public String policy_file_name;
	public long stamp;
	public boolean force_update;
	/**
	 * policy_version and learned_events are int while most counters are long, so a caller holding
	 * a long count must narrow it with an explicit cast before passing it to the constructor.
	 */
	public int policy_version;
	// node
	public String node_uuid;
	public String node_name;
	public String tier_name;
	public String application_name;
	public String account_access_key;
	public String account_name;
	// agent and environment
	public String agent_version;
	public boolean agent_started;
	public boolean agent_enabled;
	public boolean blocking_enabled;
	public boolean is_docker;
	public boolean is_otel;
	public boolean is_on_prem;
	public String user_name;
	public String agent_platform_type;
	public String combined_agent_mode;
	public String application_server_type;
	public String command_line;
	public String java_version;
	public String java_vendor;
	public String os_version;
	public String os_name;
	public long log_errors;
	public int learned_events;
	// events and reports
	public long batch_events_sent;
	public long events_sent;
	public long events_sent_successful;
	public long report_events_sent;
	public long report_fragments_sent;
	public long report_fragments_sent_successful;
	// vulnerability assessment
	public long vulnerability_assessment_checks;
	public long vulnerability_assessment_time;
	/**
	 * vulnerability_assessment_start is a String, unlike the long counters around it, so it is
	 * passed through as text and printed unchanged.
	 */
	public String vulnerability_assessment_start;
	public long vulnerability_assessment_jars_queued;
	// event errors and limits
	public long events_dropped;
	public long batch_events_sent_with_errors;
	public long batch_events_sent_with_parsing_errors;
	public long batch_events_sent_with_size_errors;
	public long max_generic_events_per_transaction;
	public long max_exception_events_per_transaction;
	public long max_permission_events_per_transaction;
	public long exceeded_max_generic_events_per_transaction;
	public long exceeded_max_exception_events_per_transaction;
	public long exceeded_max_permission_events_per_transaction;
	// auth service and network
	public boolean http_proxy;
	public long auth_requests;
	public long auth_errors;
	public long auth_refresh_requests;
	public long auth_refresh_errors;
	public String auth_access_token;
	public String auth_refresh_token;
	public long auth_token_expires_in;
	public String auth_last_error;
	public long http_requests;
	public long http_request_bytes;
	public long http_request_bytes_max;
	public long http_response_bytes;
	public long http_errors;
	public long http_bad_token_errors;
	public long http_no_token_errors;
	// otel
	public long otel_implementations;
	public long otel_start_spans;
	public long otel_end_spans;
	public String last_http_error;
	// "command=answer" for each command of the last response
	public List<String> request_response;

	/**
	 * Parameters follow the field declaration order one for one, and long runs of them share a
	 * type; events_dropped through exceeded_max_permission_events_per_transaction are ten longs in
	 * a row. Swapping two adjacent arguments therefore still compiles and silently stores each
	 * figure in the other's field, so check positions against the field list when adding or moving
	 * one.
	 */
	public ManagementRequest(int requestType, String instance, String policyFileName, long stamp, boolean forceUpdate,
			int policyVersion, String nodeUUID, String nodeName, String tierName, String applicationName,
			String accountAccessKey, String accountName, String agentVersion, boolean agentStarted, boolean agentEnabled,
			boolean blockingEnabled, boolean isDocker, boolean isOtel, boolean isOnPrem, String userName,
			String agentPlatformType, String combinedAgentMode, String applicationServerType, String commandLine,
			String javaVersion, String javaVendor, String osVersion, String osName, long logErrors, int learnedEvents,
			long batchEventsSent, long eventsSent, long eventsSentSuccessful, long reportEventsSent,
			long reportFragmentsSent, long reportFragmentsSentSuccessful, long vaChecks, long vaTime, String vaStart,
			long vaJarsQueued, long eventsDropped, long batchEventsSentWithErrors, long batchEventsSentWithParsingErrors,
			long batchEventsSentWithSizeErrors, long maxGeneric, long maxException, long maxPermission,
			long exceededGeneric, long exceededException, long exceededPermission, boolean httpProxy, long authRequests,
			long authErrors, long authRefreshRequests, long authRefreshErrors, String authAccessToken,
			String authRefreshToken, long authTokenExpiresIn, String authLastError, long httpRequests,
			long httpRequestBytes, long httpRequestBytesMax, long httpResponseBytes, long httpErrors,
			long httpBadTokenErrors, long httpNoTokenErrors, long otelImplementations, long otelStartSpans,
			long otelEndSpans, String lastHttpError, List<String> requestResponse) {
		this.request_type = requestType;
		this.instance = instance;
		this.policy_file_name = policyFileName;
		this.stamp = stamp;
		this.force_update = forceUpdate;
		this.policy_version = policyVersion;
		this.node_uuid = nodeUUID;
		this.node_name = nodeName;
		this.tier_name = tierName;
		this.application_name = applicationName;
		this.account_access_key = accountAccessKey;
		this.account_name = accountName;
		this.agent_version = agentVersion;
		this.agent_started = agentStarted;
		this.agent_enabled = agentEnabled;
		this.blocking_enabled = blockingEnabled;
		this.is_docker = isDocker;
		this.is_otel = isOtel;
		this.is_on_prem = isOnPrem;
		this.user_name = userName;
		this.agent_platform_type = agentPlatformType;
		this.combined_agent_mode = combinedAgentMode;
		this.application_server_type = applicationServerType;
		this.command_line = commandLine;
		this.java_version = javaVersion;
		this.java_vendor = javaVendor;
		this.os_version = osVersion;
		this.os_name = osName;
		this.log_errors = logErrors;
		this.learned_events = learnedEvents;
		this.batch_events_sent = batchEventsSent;
		this.events_sent = eventsSent;
		this.events_sent_successful = eventsSentSuccessful;
		this.report_events_sent = reportEventsSent;
		this.report_fragments_sent = reportFragmentsSent;
		this.report_fragments_sent_successful = reportFragmentsSentSuccessful;
		this.vulnerability_assessment_checks = vaChecks;
		this.vulnerability_assessment_time = vaTime;
		this.vulnerability_assessment_start = vaStart;
		this.vulnerability_assessment_jars_queued = vaJarsQueued;
		this.events_dropped = eventsDropped;
		this.batch_events_sent_with_errors = batchEventsSentWithErrors;
		this.batch_events_sent_with_parsing_errors = batchEventsSentWithParsingErrors;
		this.batch_events_sent_with_size_errors = batchEventsSentWithSizeErrors;
		this.max_generic_events_per_transaction = maxGeneric;
		this.max_exception_events_per_transaction = maxException;
		this.max_permission_events_per_transaction = maxPermission;
		this.exceeded_max_generic_events_per_transaction = exceededGeneric;
		this.exceeded_max_exception_events_per_transaction = exceededException;
		this.exceeded_max_permission_events_per_transaction = exceededPermission;
		this.http_proxy = httpProxy;
		this.auth_requests = authRequests;
		this.auth_errors = authErrors;
		this.auth_refresh_requests = authRefreshRequests;
		this.auth_refresh_errors = authRefreshErrors;
		this.auth_access_token = authAccessToken;
		this.auth_refresh_token = authRefreshToken;
		this.auth_token_expires_in = authTokenExpiresIn;
		this.auth_last_error = authLastError;
		this.http_requests = httpRequests;
		this.http_request_bytes = httpRequestBytes;
		this.http_request_bytes_max = httpRequestBytesMax;
		this.http_response_bytes = httpResponseBytes;
		this.http_errors = httpErrors;
		this.http_bad_token_errors = httpBadTokenErrors;
		this.http_no_token_errors = httpNoTokenErrors;
		this.otel_implementations = otelImplementations;
		this.otel_start_spans = otelStartSpans;
		this.otel_end_spans = otelEndSpans;
		this.last_http_error = lastHttpError;
		// The list is stored as the same reference the caller passed, not a copy, so later changes
		// to that list show up in this request and in toString; null is kept as null and prints as
		// "null".
		this.request_response = requestResponse;
	}

	/**
	 * One "name: value" line per field, each preceded by "<br>".
	 */
	@Override
	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		// getDeclaredFields lists only fields declared in this class, in no guaranteed order, so
		// the output lines may not follow the declaration order above.
		for (Field field : ManagementRequest.class.getDeclaredFields()) {
			// Static fields belong to no instance, so they are skipped; a constant added later
			// will not appear in the output.
			if (Modifier.isStatic(field.getModifiers())) continue;
			try {
				// String concatenation turns each value into text: primitives as numbers or
				// true/false, a null String as "null", and the list through its own toString. For
				// example, request_type 2 becomes "<br>request_type: 2".
				sbuf.append("<br>" + field.getName() + ": " + field.get(this));
			} catch (IllegalAccessException e) {
				// IllegalAccessException is checked, so it must be caught; the exception's text
				// takes the value's place and the loop continues with the next field.
				sbuf.append("<br>" + field.getName() + ": " + e);
			}
		}
		// With no instance fields the result would be empty; otherwise it begins with "<br>" and
		// has no trailing separator.
		return sbuf.toString();
	}
}

package com.cisco.argento.management;

import java.util.List;

/**
 * The Management Server's answer to a registration or heartbeat.
 */
public class ManagementResponse {

	public boolean is_error;
	// the error message when is_error
	public String response;
	public boolean shutdown;
	public boolean security_enabled;
	public boolean blocking_enabled;
	public boolean has_policy_content;
	// the JSON policy when has_policy_content
	public String policy_file_content;
	public String node_uuid;
	// commands for DiagnosticsServer.processInternalMessage, answered in the next request
	public List<String> request_commands;
}

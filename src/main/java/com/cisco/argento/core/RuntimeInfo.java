/*
 * Collects facts about this JVM and its host as string pairs keyed under "runtime.", for the
 * configuration report. Each call builds a fresh HashMap from system properties, the Runtime, the
 * current process handle and a local host name lookup; the tenant API is used only to log a failed
 * lookup.
 */
package com.cisco.argento.core;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/*
 * Runtime facts of this JVM, added to the configuration report.
 */
public class RuntimeInfo {

	private final MTAgentTenantAPI mtAgentTenantAPI;

	public RuntimeInfo(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	public Map<String, String> getRuntimeInfoMap() {
		Map<String, String> map = new HashMap<String, String>();
		// String.valueOf turns an absent property into the text "null", so every key is present
		// with a non-null value.
		map.put("runtime.java.version", String.valueOf(System.getProperty("java.version")));
		map.put("runtime.java.vendor", String.valueOf(System.getProperty("java.vendor")));
		map.put("runtime.java.home", String.valueOf(System.getProperty("java.home")));
		map.put("runtime.jvm.name", String.valueOf(System.getProperty("java.vm.name")));
		map.put("runtime.jvm.version", String.valueOf(System.getProperty("java.vm.version")));
		map.put("runtime.os.name", String.valueOf(System.getProperty("os.name")));
		map.put("runtime.os.version", String.valueOf(System.getProperty("os.version")));
		map.put("runtime.os.arch", String.valueOf(System.getProperty("os.arch")));
		map.put("runtime.user.name", String.valueOf(System.getProperty("user.name")));
		// The processor count and memory are read at call time and can differ between calls;
		// maxMemory is in bytes.
		map.put("runtime.processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
		map.put("runtime.max.memory", String.valueOf(Runtime.getRuntime().maxMemory()));
		map.put("runtime.pid", String.valueOf(ProcessHandle.current().pid()));
		// A failed lookup is logged and recorded as "unknown" instead of failing the whole map.
		try {
			map.put("runtime.host.name", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			mtAgentTenantAPI.log("Could not read the local host name: " + e);
			map.put("runtime.host.name", "unknown");
		}
		return map;
	}
}

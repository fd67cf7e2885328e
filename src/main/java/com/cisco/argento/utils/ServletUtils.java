package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * What the application runs in, and the socket address policy.
 */
public class ServletUtils {

	/** Main classes of well-known application servers, and the server each one names. */
	private static final String[][] APPLICATION_SERVER_MAIN_CLASSES = {
			{ "org.apache.catalina.startup.Bootstrap", "Tomcat" },
			{ "org.eclipse.jetty.server.Server", "Jetty" },
			{ "org.jboss.modules.Main", "JBoss/WildFly" },
			{ "weblogic.Server", "WebLogic" },
			{ "com.ibm.ws.runtime.WsServer", "WebSphere" } };

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private volatile String applicationServerType;

	public ServletUtils(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	/** The first well-known server whose main class the application's loader finds, else "Standalone". */
	public String getApplicationServerType() {
		if (applicationServerType == null) {
			String type = "Standalone";
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			for (String[] server : APPLICATION_SERVER_MAIN_CLASSES) {
				try {
					Class.forName(server[0], false, loader);
					type = server[1];
					break;
				} catch (ClassNotFoundException | LinkageError e) {
					// not this server
				}
			}
			applicationServerType = type;
			mtAgentTenantAPI.log("Application Server Type: " + type);
		}
		return applicationServerType;
	}

	/** Whether the policy's blocked addresses match this address; a match is counted and logged. */
	public boolean blockTransactionBasedOnSocketConnectionOrTalosPolicy(String ip) {
		if (!mtAgentTenantAPI.doesMatchObjectWrappers(true, AgentPolicy.getPolicy().getBlockedAddresses(), ip)) {
			return false;
		}
		ArgentoPicoContainer.getInstance(EventProcessor.class).incrementBlockedTransactionBasedOnSocketConnectionPolicy();
		mtAgentTenantAPI.log("Blocking socket connection with " + ip + " based on the policy's blocked addresses");
		return true;
	}
}

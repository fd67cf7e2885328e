package com.cisco.argento.loadhandlers;

import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * Built by the host first: sets up the agent's security manager. With the alternate strategy (the default,
 * since Java 17 refuses System.setSecurityManager unless started with -Djava.security.manager=allow) the
 * permission handlers call the manager directly; without it the manager is installed as the JVM's.
 */
public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

	private static final String USE_PERMISSIONS_ALTERNATE_STRATEGY_PROPERTY = "argento.use.permissions.alternate.strategy";

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final AgentSecurityManager agentSecurityManager;

	public SecurityManagerLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, AgentSecurityManager agentSecurityManager) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.agentSecurityManager = agentSecurityManager;
		mtAgentTenantAPI.log("Security Manager Load Handler loaded for tenant " + getAgentTenant().getName()
				+ ", permissions alternate strategy: " + isUsePermissionsAlternateStrategy());
		if (!isUsePermissionsAlternateStrategy()) {
			enableOrDisableMySecurityManager(true);
		}
	}

	public AgentSecurityManager getAgentSecurityManager() {
		return agentSecurityManager;
	}

	public boolean isUsePermissionsAlternateStrategy() {
		return MTAgentTenantAPI.getPropertyOrEnv(USE_PERMISSIONS_ALTERNATE_STRATEGY_PROPERTY, "true")
				.equalsIgnoreCase("true");
	}

	/** True only while the JVM's security manager is the agent's. */
	@SuppressWarnings("removal")
	public boolean isSecurityManagerEnabled() {
		return System.getSecurityManager() == agentSecurityManager;
	}

	/**
	 * Switches the manager's checks on or off; without the alternate strategy it is also installed as, or
	 * removed from, the JVM's security manager.
	 */
	@SuppressWarnings("removal")
	public void enableOrDisableMySecurityManager(boolean enable) {
		agentSecurityManager.setEnabled(enable);
		if (!isUsePermissionsAlternateStrategy() && enable != isSecurityManagerEnabled()) {
			try {
				System.setSecurityManager(enable ? agentSecurityManager : null);
			} catch (UnsupportedOperationException | SecurityException e) {
				mtAgentTenantAPI.logError("Could not " + (enable ? "install" : "remove")
						+ " the Argento Security Manager as the JVM's: " + e);
				setErrorMsg("Could not " + (enable ? "install" : "remove") + " the Argento Security Manager: "
						+ e.getMessage());
			}
		}
		mtAgentTenantAPI.log("Argento Security Manager checks are now " + (enable ? "enabled" : "disabled")
				+ (isSecurityManagerEnabled() ? ", installed as the JVM's Security Manager"
						: isUsePermissionsAlternateStrategy() ? ", called by the permission handlers"
								: ", not installed"));
	}
}

package com.cisco.argento.securitymanager;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.learning.LearnedEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's security manager: each permission checked becomes a permission event (the first time it is
 * learned, or whenever blocked), and a permission a policy rule blocks throws when runtime blocking is on.
 * Either installed as the JVM's manager, or called directly by the permission handlers.
 */
public class AgentSecurityManager extends SecurityManager {

	/** The learned event type of permission checks. */
	private static final int PERMISSION_LEARNED_EVENT_TYPE = 1;

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final LearnedEventUtils learnedEventUtils;
	/**
	 * When installed as the JVM's manager, the work done here triggers further checks on the same thread.
	 */
	private final ThreadLocal<Boolean> inCheck = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private volatile boolean enabled = true;

	public AgentSecurityManager(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils,
			LearnedEventUtils learnedEventUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.learnedEventUtils = learnedEventUtils;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}

	@Override
	public void checkPermission(Permission perm) {
		if (!enabled || inCheck.get()) {
			return;
		}
		inCheck.set(Boolean.TRUE);
		try {
			if (eventUtils.isThreadExcluded() || !eventUtils.enabledBasedOnTransactionSettings()) {
				return;
			}
			SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
			if (se == null) {
				return;
			}
			Map<String, String> infoMap;
			// the non-transaction event is shared by threads, and its temporary map is only a carrier
			synchronized (se) {
				se.addToTempSecurityEventInfoMap(null, perm, mtAgentTenantAPI);
				infoMap = new HashMap<>(se.getTempSecurityEventInfoMap());
				se.getTempSecurityEventInfoMap().clear();
			}
			boolean blocked = isBlockedByPolicy(perm) && AgentPolicy.isAllowRuntimeBlocking();

			List<String> args = new ArrayList<>(List.of(perm.getClass().getName(), String.valueOf(perm.getName()),
					String.valueOf(perm.getActions())));
			infoMap.values().stream().sorted().forEach(args::add);
			LearnedEvent le = learnedEventUtils.getLearnedEvent(PERMISSION_LEARNED_EVENT_TYPE, args.toArray(new String[0]),
					null, null);
			if (le.getEvents() == 1 || blocked) {
				PermissionEvent.addToSecurityEvent(se, new PermissionEvent(perm, blocked, infoMap));
			}
			if (blocked) {
				ArgentoPicoContainer.getInstance(EventProcessor.class).incrementBlockedTransactionBasedOnPermissionPolicy();
				mtAgentTenantAPI.log("Blocking permission " + perm + " based on the policy's permission rules");
				throw new ArgentoSecurityException("Blocked by policy: " + perm);
			}
		} finally {
			inCheck.set(Boolean.FALSE);
		}
	}

	/** Whether a blocking rule names this permission's type, matches its name and holds one of its actions. */
	private boolean isBlockedByPolicy(Permission perm) {
		String actions = perm.getActions() == null ? "" : perm.getActions();
		for (AgentPolicy.PermissionRule rule : AgentPolicy.getPolicy().getPermissionRules()) {
			if (!rule.block || rule.type == null || rule.name == null
					|| !(rule.type.equals(perm.getClass().getName()) || rule.type.equals(perm.getClass().getSimpleName()))
					|| !mtAgentTenantAPI.doesMatchObjectWrappers(true, List.of(rule.name), perm.getName())) {
				continue;
			}
			if (rule.actions == null || rule.actions.trim().equals("*")) {
				return true;
			}
			for (String action : rule.actions.split(",")) {
				if (!action.trim().isEmpty() && actions.contains(action.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}

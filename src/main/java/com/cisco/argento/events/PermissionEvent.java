package com.cisco.argento.events;

import com.cisco.argento.core.SecurityEvent;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/*
 * A permission check (file, socket, execute...) seen by the agent's security manager, recorded in a SecurityEvent.
 */
public class PermissionEvent {

	// Figures over all SecurityEvents: the most permission events one held, and how many were refused
	private static final AtomicLong maxPermissionEventsPerTransaction = new AtomicLong();
	private static final AtomicLong exceededMaxPermissionEventsPerTransaction = new AtomicLong();

	// Permission class simple name, e.g. FilePermission
	public String name;
	public String permission_name;
	public String permission_actions;
	public boolean blocked;
	// Thread context moved in by SecurityEvent.addToTempSecurityEventInfoMap (command line, host name...)
	public Map<String, String> info_map;
	public long time_epoch_msec;

	public PermissionEvent() {
	}

	public PermissionEvent(Permission perm, boolean blocked, Map<String, String> infoMap) {
		this.name = perm.getClass().getSimpleName();
		this.permission_name = perm.getName();
		this.permission_actions = perm.getActions();
		this.blocked = blocked;
		this.info_map = infoMap == null ? null : new HashMap<>(infoMap);
		this.time_epoch_msec = System.currentTimeMillis();
	}

	public static long getMaxPermissionEventsPerTransaction() {
		return maxPermissionEventsPerTransaction.get();
	}

	public static long getExceededMaxPermissionEventsPerTransaction() {
		return exceededMaxPermissionEventsPerTransaction.get();
	}

	/**
	 * Adds the event unless the SecurityEvent already holds the limit of permission events.
	 * @return true when added
	 */
	public static boolean addToSecurityEvent(SecurityEvent se, PermissionEvent event) {
		return GenericEvent.addWithinLimit(se, se.transaction_permission_event_list, event, maxPermissionEventsPerTransaction,
				exceededMaxPermissionEventsPerTransaction, "permission");
	}

	@Override
	public String toString() {
		return "PermissionEvent " + name + " name=" + permission_name + ", actions=" + permission_actions + ", blocked="
				+ blocked + (info_map != null && !info_map.isEmpty() ? ", info=" + info_map : "");
	}
}

package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/*
 * A named event with free-form details, recorded in a SecurityEvent.
 */
public class GenericEvent {

	// Figures over all SecurityEvents: the most generic events one held, and how many were refused
	private static final AtomicLong maxGenericEventsPerTransaction = new AtomicLong();
	private static final AtomicLong exceededMaxGenericEventsPerTransaction = new AtomicLong();

	public String name;
	public Map<String, String> detail_map;
	public long time_epoch_msec;

	public GenericEvent() {
	}

	public GenericEvent(String name, Map<String, String> detailMap) {
		this.name = name;
		this.detail_map = detailMap;
		this.time_epoch_msec = System.currentTimeMillis();
	}

	public static long getMaxGenericEventsPerTransaction() {
		return maxGenericEventsPerTransaction.get();
	}

	public static long getExceededMaxGenericEventsPerTransaction() {
		return exceededMaxGenericEventsPerTransaction.get();
	}

	/**
	 * Adds the event unless the SecurityEvent already holds the limit of generic events.
	 * @return true when added
	 */
	public static boolean addToSecurityEvent(SecurityEvent se, GenericEvent event) {
		return addWithinLimit(se, se.transaction_generic_event_list, event, maxGenericEventsPerTransaction,
				exceededMaxGenericEventsPerTransaction, "generic");
	}

	/**
	 * Adds an event of one kind to its list in the SecurityEvent unless the list holds the limit, keeping that
	 * kind's figures: the most one SecurityEvent held, and how many were refused.
	 * @return true when added
	 */
	static <T> boolean addWithinLimit(SecurityEvent se, List<T> list, T event, AtomicLong max, AtomicLong exceeded,
			String kind) {
		synchronized (list) {
			if (list.size() >= SecurityEvent.getLimitMaxEventTypesPerSecurityEvent()) {
				exceeded.incrementAndGet();
				return false;
			}
			list.add(event);
			max.accumulateAndGet(list.size(), Math::max);
			if (list.size() == SecurityEvent.getLogMaxEventTypesPerSecurityEvent() + 1)
				ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).logWarning("Security event " + se.getEvent_id()
						+ " passed " + SecurityEvent.getLogMaxEventTypesPerSecurityEvent() + " " + kind + " events, latest: " + event);
		}
		return true;
	}

	@Override
	public String toString() {
		return "GenericEvent name=" + name + ", details=" + detail_map + ", time=" + time_epoch_msec;
	}
}

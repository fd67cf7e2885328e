package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.UUID;

/*
 * Decides whether events are recorded, and finds the SecurityEvent that a new event goes into.
 */
public class EventUtils {

	// Transaction detail keys that correlate an event with the APM business transaction, request and trace
	public static final String BT_ID_DETAIL = "bt.id";
	public static final String REQUEST_GUID_DETAIL = "request.guid";
	public static final String TRACE_ID_DETAIL = "trace.id";

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final ThreadLocal<SecurityEvent> transactionSecurityEventCache = new ThreadLocal<>();
	private final Object nonTransactionLock = new Object();
	private volatile boolean enableEventsGlobal = true;

	private volatile long eventsWithoutBtId;
	private volatile long eventsWithoutRequestGuid;
	private volatile long eventsWithoutTraces;

	// EventProcessor takes this class, so it is looked up when needed rather than injected
	public EventUtils(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	public boolean enabledBasedOnTransactionSettings() {
		return enableEventsGlobal && mtAgentTenantAPI.isAgentEnabled() && AgentPolicy.isArgentoAllowAnySecurityEvents();
	}

	/**
	 * The agents' own threads are not watched.
	 */
	public boolean isThreadExcluded() {
		String name = Thread.currentThread().getName();
		return name.startsWith(SecurityEvent.ARGENTO_AGENT_THREAD_PREFIX) || name.startsWith(SecurityEvent.MT_AGENT_THREAD_PREFIX)
				|| name.startsWith(SecurityEvent.APM_AGENT_THREAD_PREFIX);
	}

	/**
	 * With the policy waiting for the first transaction, only threads inside a transaction record events.
	 */
	public boolean isEventsDisabledForThread() {
		return AgentPolicy.getPolicy().isEventWaitFirstTransaction() && getTransactionSecurityEventCacheForThread() == null;
	}

	public void enableEventsGlobal() {
		enableEventsGlobal = true;
	}

	public void disableEventsGlobal() {
		enableEventsGlobal = false;
	}

	public boolean isEnableEventsGlobal() {
		return enableEventsGlobal;
	}

	public SecurityEvent getTransactionSecurityEventCacheForThread() {
		return transactionSecurityEventCache.get();
	}

	/**
	 * Sets (null clears) this thread's transaction event. The first transaction enables events held back
	 * by the policy's wait for it.
	 */
	public void setTransactionSecurityEventCacheForThread(SecurityEvent se) {
		if (se == null) {
			transactionSecurityEventCache.remove();
			return;
		}
		transactionSecurityEventCache.set(se);
		if (!enableEventsGlobal && mtAgentTenantAPI.isAgentEnabled() && AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
			enableEventsGlobal();
			mtAgentTenantAPI.log("First transaction seen, events are now enabled...");
		}
	}

	/**
	 * The thread's transaction event, else the current batch's non-transaction event, created and stamped on first use.
	 */
	public SecurityEvent getCurrentOrCreateNonTransactionSecurityEvent() {
		SecurityEvent se = getTransactionSecurityEventCacheForThread();
		if (se != null) {
			countMissingCorrelation(se.getTransaction_details_map());
			return se;
		}
		SecurityEventBatch seb = ArgentoPicoContainer.getInstance(EventProcessor.class).getCurrentSecurityEventBatch();
		se = seb.getNonTransactionSecurityEvent();
		if (se == null) {
			synchronized (nonTransactionLock) {
				se = seb.getNonTransactionSecurityEvent();
				if (se == null) {
					se = new SecurityEvent();
					se.startSecurityEvent(true);
					se.initTransactionDetails();
					se.stampEvent(UUID.randomUUID().toString());
					seb.setNonTransactionSecurityEvent(se);
				}
			}
		}
		return se;
	}

	private void countMissingCorrelation(Map<String, String> details) {
		if (details == null || !details.containsKey(BT_ID_DETAIL))
			eventsWithoutBtId++;
		if (details == null || !details.containsKey(REQUEST_GUID_DETAIL))
			eventsWithoutRequestGuid++;
		if (details == null || !details.containsKey(TRACE_ID_DETAIL))
			eventsWithoutTraces++;
	}

	public long getEventsWithoutBtId() {
		return eventsWithoutBtId;
	}

	public long getEventsWithoutRequestGuid() {
		return eventsWithoutRequestGuid;
	}

	public long getEventsWithoutTraces() {
		return eventsWithoutTraces;
	}
}

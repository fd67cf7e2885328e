package com.cisco.argento.core;

import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.HandlerUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/*
 * The security events sent together to the management server. Only security_event_batch_list goes into the JSON.
 */
public class SecurityEventBatch {

	@Getter
	public final List<SecurityEvent> security_event_batch_list = Collections.synchronizedList(new ArrayList<>());

	// Events of a failed batch, sent again with this one
	@JsonIgnore
	@Getter
	private final List<SecurityEvent> retransmit_security_event_batch_list = Collections.synchronizedList(new ArrayList<>());

	@JsonIgnore
	@Getter
	private final long maxSizeFlush;

	// Collects events recorded outside a transaction; created by EventUtils on first use
	@JsonIgnore
	@Getter
	@Setter
	private volatile SecurityEvent nonTransactionSecurityEvent;

	private final EventProcessor eventProcessor;

	public SecurityEventBatch(EventProcessor eventProcessor, long maxSizeFlush) {
		this.eventProcessor = eventProcessor;
		this.maxSizeFlush = maxSizeFlush;
	}

	/**
	 * @return true once the batch holds maxSizeFlush events, so it should be flushed
	 */
	public boolean addTransactionEvent(SecurityEvent se) {
		synchronized (security_event_batch_list) {
			security_event_batch_list.add(se);
			return security_event_batch_list.size() >= maxSizeFlush;
		}
	}

	/**
	 * Moves the failed batch's events into this batch's retransmit list up to the policy's retransmission
	 * queue size; the rest are counted as dropped.
	 */
	public void moveAndAddRetransmitEventsToNextBatch(SecurityEventBatch failed) {
		long maxQueueSize = AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize();
		synchronized (failed.security_event_batch_list) {
			for (SecurityEvent se : failed.security_event_batch_list) {
				synchronized (retransmit_security_event_batch_list) {
					if (retransmit_security_event_batch_list.size() < maxQueueSize)
						retransmit_security_event_batch_list.add(se);
					else
						eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped++;
				}
			}
			failed.security_event_batch_list.clear();
		}
	}

	public void checkNullJson() throws Exception {
		ArgentoPicoContainer.getInstance(HandlerUtils.class).checkNullList(security_event_batch_list, "security_event_batch_list", "Security Event Batch");
		synchronized (security_event_batch_list) {
			for (SecurityEvent se : security_event_batch_list)
				if (se != null)
					se.checkNullJson();
		}
	}

	public int totalEventCount() {
		int total = 0;
		synchronized (security_event_batch_list) {
			for (SecurityEvent se : security_event_batch_list)
				if (se != null)
					total += se.totalEventCount();
		}
		return total;
	}

	/**
	 * The generic, permission and exception event types of each event, with their counts.
	 */
	public String logMaxEvents() {
		StringBuilder sbuf = new StringBuilder();
		synchronized (security_event_batch_list) {
			for (SecurityEvent se : security_event_batch_list) {
				if (se == null)
					continue;
				sbuf.append("\nSecurity Event " + se.getEvent_id() + " (" + se.totalEventCount() + " events)");
				sbuf.append("\nGeneric:" + se.mapToString(se.getGenericEventTypesForTransaction()));
				sbuf.append("\nPermission:" + se.mapToString(se.getPermissionEventTypesForTransaction()));
				sbuf.append("\nException:" + se.mapToString(se.getExceptionEventTypesForTransaction()));
			}
		}
		return sbuf.toString();
	}
}

package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/*
 * An exception seen during a transaction, recorded in a SecurityEvent.
 */
public class ExceptionEvent {

	// Figures over all SecurityEvents: the most exception events one held, and how many were refused
	private static final AtomicLong maxExceptionEventsPerTransaction = new AtomicLong();
	private static final AtomicLong exceededMaxExceptionEventsPerTransaction = new AtomicLong();

	public String name;
	public String message;
	public String stack_trace;

	public ExceptionEvent() {
	}

	public ExceptionEvent(String name, String message, String stackTrace) {
		this.name = name;
		this.message = message;
		this.stack_trace = stackTrace;
	}

	public static long getMaxExceptionEventsPerTransaction() {
		return maxExceptionEventsPerTransaction.get();
	}

	public static long getExceededMaxExceptionEventsPerTransaction() {
		return exceededMaxExceptionEventsPerTransaction.get();
	}

	/**
	 * Adds the event unless the SecurityEvent already holds the limit of exception events.
	 * @return true when added
	 */
	public static boolean addToSecurityEvent(SecurityEvent se, ExceptionEvent event) {
		List<ExceptionEvent> list = se.transaction_exception_event_list;
		synchronized (list) {
			if (list.size() >= SecurityEvent.getLimitMaxEventTypesPerSecurityEvent()) {
				exceededMaxExceptionEventsPerTransaction.incrementAndGet();
				return false;
			}
			list.add(event);
			maxExceptionEventsPerTransaction.accumulateAndGet(list.size(), Math::max);
			if (list.size() == SecurityEvent.getLogMaxEventTypesPerSecurityEvent() + 1)
				ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).logWarning("Security event " + se.getEvent_id()
						+ " passed " + SecurityEvent.getLogMaxEventTypesPerSecurityEvent() + " exception events, latest: " + event);
		}
		return true;
	}

	@Override
	public String toString() {
		return "ExceptionEvent name=" + name + ", message=" + message;
	}
}

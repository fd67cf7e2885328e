package com.cisco.argento.events;

import com.cisco.argento.core.SecurityEvent;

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
		return GenericEvent.addWithinLimit(se, se.transaction_exception_event_list, event, maxExceptionEventsPerTransaction,
				exceededMaxExceptionEventsPerTransaction, "exception");
	}

	@Override
	public String toString() {
		return "ExceptionEvent name=" + name + ", message=" + message;
	}
}

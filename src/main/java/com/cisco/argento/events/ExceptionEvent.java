package com.cisco.argento.events;

import java.util.concurrent.atomic.AtomicLong;

/*
 * An exception seen during a transaction, recorded in a SecurityEvent.
 */
public class ExceptionEvent {

	// Figures over all SecurityEvents: the most exception events one held, and how many were refused
	private static final AtomicLong maxExceptionEventsPerTransaction = new AtomicLong();
	private static final AtomicLong exceededMaxExceptionEventsPerTransaction = new AtomicLong();

	public String name;

	public static long getMaxExceptionEventsPerTransaction() {
		return maxExceptionEventsPerTransaction.get();
	}

	public static long getExceededMaxExceptionEventsPerTransaction() {
		return exceededMaxExceptionEventsPerTransaction.get();
	}

	@Override
	public String toString() {
		return "ExceptionEvent name=" + name;
	}
}

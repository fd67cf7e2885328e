package com.cisco.argento.events.learning;

import java.util.Arrays;

import lombok.Getter;

/*
 * One learned event: the first occurrence of a key, with the count and latency of every occurrence since.
 */
public class LearnedEvent {

	// Set by LearnedEventUtils when the event is added to its map
	public String id;
	public final String key;
	public final int type;
	public final String[] args;
	// Null when events are keyed by arguments only
	public final StackTraceElement[] stack;

	@Getter
	private volatile long events;
	private volatile long latency_ns_total;

	public LearnedEvent(String key, int type, String[] args, StackTraceElement[] stack) {
		this.key = key;
		this.type = type;
		this.args = args;
		this.stack = stack;
	}

	/**
	 * Counts one occurrence and its latency.
	 */
	public synchronized void update(long latencyNs) {
		events++;
		latency_ns_total += latencyNs;
	}

	/**
	 * Occurrences after the first.
	 */
	public long getSuppressedEvents() {
		return events > 0 ? events - 1 : 0;
	}

	@Override
	public String toString() {
		return "LearnedEvent id=" + id + ", type=" + type + ", key=" + key + ", args=" + Arrays.toString(args) + ", events="
				+ events + ", latency_ns_total=" + latency_ns_total + (stack != null && stack.length > 0 ? ", at " + stack[0] : "");
	}
}

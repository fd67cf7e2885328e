package com.cisco.argento.events.learning;

/** Registered in the container for learned event exclusions; nothing uses a member of it yet. */
public class LearnedEventExcludeUtils {
}

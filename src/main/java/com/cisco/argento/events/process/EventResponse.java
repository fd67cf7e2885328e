package com.cisco.argento.events.process;

/*
 * The management server's answer to a security event batch or a reporting event.
 */
public class EventResponse {

	public boolean is_error;
	public String response;
}

package com.cisco.argento.events.process;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/*
 * The management server's answer to a security event batch or a reporting event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventResponse {

	public boolean is_error;
	public String response;
}

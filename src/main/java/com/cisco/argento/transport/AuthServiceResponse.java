/*
 * Holds the Auth Service token reply that AuthUtilities parses; unknown JSON fields are ignored.
 */
package com.cisco.argento.transport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthServiceResponse
{
	@JsonProperty
	String access_token;

	@JsonProperty
	String token_type;

	@JsonProperty
	String refresh_token;

	/**
	 * Lifetime in seconds; AuthUtilities multiplies it by 1000.
	 */
	@JsonProperty
	long expires_in;
}

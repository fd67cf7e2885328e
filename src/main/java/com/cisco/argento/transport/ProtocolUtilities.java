/*
 * Turns objects into JSON bytes and back with one shared Jackson ObjectMapper that ignores unknown
 * properties when reading, so extra fields in a response do not fail deserialization;
 * getContentType names the matching media type.
 */
package com.cisco.argento.transport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The wire format of the Management Server requests, events and reports: JSON.
 */
public class ProtocolUtilities {

	private final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public byte[] serialize(Object object) throws Exception {
		return objectMapper.writeValueAsBytes(object);
	}

	public <T> T deserialize(byte[] bytes, Class<T> type) throws Exception {
		return objectMapper.readValue(bytes, type);
	}

	public String getContentType() {
		return "application/json";
	}
}

package com.cisco.argento.events;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.utils.EventUtils;

import java.util.Collections;

/*
 * Events that occur rarely, recorded as generic events in the current security event.
 */
public class InfrequentEvents {

	public static final String UNSAFE_SERIALIZABLE_EVENT = "UnsafeSerializable";
	public static final String CLASS_NAME_DETAIL = "class_name";

	private final EventUtils eventUtils;

	public InfrequentEvents(EventUtils eventUtils) {
		this.eventUtils = eventUtils;
	}

	/**
	 * Records a class resolved during deserialization.
	 */
	public void addUnsafeSerializableEvent(String className) {
		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
		if (se == null)
			return;
		GenericEvent.addToSecurityEvent(se, new GenericEvent(UNSAFE_SERIALIZABLE_EVENT, Collections.singletonMap(CLASS_NAME_DETAIL, className)));
	}
}

/*
 * Keeps a list of callbacks that applications register, and runs each of them in registration
 * order with an event id and its SecurityEvent when callSecurityEventCompleteCallbacks is called.
 */
package com.cisco.argento.sdk;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Lets an application be called inline when a SecurityEvent completes (endAndProcessSecurityEvent).
 */
public class SecurityEventInlineCallbackManager {

	public interface SecurityEventCompleteCallback {
		void securityEventComplete(String eventId, SecurityEvent se);
	}

	/**
	 * Iteration walks a snapshot, so a callback registered while the list is being run neither
	 * breaks the loop nor runs until the next call.
	 */
	private final List<SecurityEventCompleteCallback> securityEventCompleteCallbacks = new CopyOnWriteArrayList<>();

	public static SecurityEventInlineCallbackManager getManager() {
		return ArgentoPicoContainer.getInstance(SecurityEventInlineCallbackManager.class);
	}

	/**
	 * Duplicates are not filtered: registering the same callback twice makes it run twice per
	 * event.
	 */
	public void registerSecurityEventCompleteCallback(SecurityEventCompleteCallback cb) {
		securityEventCompleteCallbacks.add(cb);
	}

	/**
	 * Calls every registered callback; one that throws is logged and the others still run.
	 */
	public void callSecurityEventCompleteCallbacks(String eventId, SecurityEvent se) {
		for (SecurityEventCompleteCallback cb : securityEventCompleteCallbacks) {
			try {
				cb.securityEventComplete(eventId, se);
			} catch (Exception e) {
				MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
				mtAgentTenantAPI.logError("Security event complete callback " + cb + " failed for event " + eventId + ", Error: "
						+ mtAgentTenantAPI.getStackTrace(e));
			}
		}
	}
}

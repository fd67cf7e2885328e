package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * Stores the URL being connected to in the thread context.
 */
public class URLConnectionMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;

	// dependency injection of our EventUtils and MTAgentTenantAPI, don't mess
	// with these...
	public URLConnectionMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id)
	{
		// This runs before the enabled check, even when it returns early, and its result is
		// discarded.
		eventUtils.getTransactionSecurityEventCacheForThread();

		if (!eventUtils.enabledBasedOnTransactionSettings())
			return;
		// Stores the instance's URL text under URL_CONTEXT. SocketConnectMethodHandler reads and
		// removes this key later on the same thread, as a String.
		mtAgentTenantAPI.setThreadContext(SecurityEvent.URL_CONTEXT, String.valueOf(inst));
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id)
	{
	}

}

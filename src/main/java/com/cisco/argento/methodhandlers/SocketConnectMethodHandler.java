package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Captures any socket connections created by the application.
 */
@MTAgentTenantAPI.Generated
public class SocketConnectMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
	private final EventUtils eventUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final EventProcessor eventProcessor;
	private final ServletUtils servletUtils;
	private Method socketM = null;

	// dependency injection of our EventUtils and MTAgentTenantAPI, don't mess
	// with these...
	public SocketConnectMethodHandler(EventUtils eventUtils, MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, EventProcessor eventProcessor,
			ServletUtils servletUtils)
	{
		this.eventUtils = eventUtils;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.handlerUtils = handlerUtils;
		this.eventProcessor = eventProcessor;
		this.servletUtils = servletUtils;
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id)
	{
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id)
	{
		if (!eventUtils.enabledBasedOnTransactionSettings())
			return;
		if (eventUtils.isThreadExcluded())
			return;
		if (eventUtils.isEventsDisabledForThread())
			return;

		if (args.length != 2)
			return;

		Socket s = (Socket) inst;
		if (!s.isConnected())
			return;

		String stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(true);

		InetAddress ia = s.getInetAddress();
		if (ia != null && AgentPolicy.isAllowRuntimeBlocking())
		{
			boolean doBlock = servletUtils.blockTransactionBasedOnSocketConnectionOrTalosPolicy(ia.getHostAddress());
			if (doBlock)
			{
				/*
				 * The Runtime Actions hook for:
				 * 
				 * Blocking any outbound connection attempt from your Java
				 * application to a disallowed IP address or host name.
				 */
				try
				{
					s.close();
				}
				catch (Exception e)
				{

				}
				throw new ArgentoSecurityException("Unauthorized client connection attempted to " + s);
			}
		}

		String url = (String) mtAgentTenantAPI.getThreadContext(SecurityEvent.URL_CONTEXT, true);

		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
		if (se != null)
			SocketConnectionEvent.registerSocketConnection(s, stackTrace, false, false, url, se);
	}

}

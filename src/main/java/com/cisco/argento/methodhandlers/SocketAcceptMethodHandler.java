package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketPermission;
import java.nio.channels.SocketChannel;

/**
 * Captures inbound socket connections accepted by the application.
 */
@MTAgentTenantAPI.Generated
public class SocketAcceptMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
	private final EventUtils eventUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final ServletUtils servletUtils;

	// dependency injection of our EventUtils and MTAgentTenantAPI, don't mess
	// with these...
	public SocketAcceptMethodHandler(EventUtils eventUtils, MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, ServletUtils servletUtils)
	{
		this.eventUtils = eventUtils;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.handlerUtils = handlerUtils;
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

		boolean isNio = false;
		Socket s = null;
		if (inst instanceof ServerSocket)
		{
			s = (Socket) returnVal;
		}
		else
		{
			isNio = true;
			SocketChannel channel = (SocketChannel) returnVal;
			// A non-blocking channel returns null when no connection is pending.
			if (channel == null)
				return;
			s = channel.socket();
		}

		// Do not capture if server port is same as local port
		if (s.getLocalPort() != mtAgentTenantAPI.getServerPort())
		{
			String stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(true);

			InetAddress ia = s.getInetAddress();
			if (ia != null && AgentPolicy.isAllowRuntimeBlocking())
			{
				boolean doBlock = servletUtils.blockTransactionBasedOnSocketConnectionOrTalosPolicy(ia.getHostAddress());
				if (doBlock)
				{
					// Block an inbound connection from a disallowed address
					try
					{
						s.close();
					}
					catch (Exception e)
					{

					}
					throw new ArgentoSecurityException("Unauthorized server connection attempted from " + s);
				}
			}

			SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
			if (securityManagerLoadHandler.isSecurityManagerEnabled() && securityManagerLoadHandler.isUsePermissionsAlternateStrategy())
			{
				SocketPermission perm = new SocketPermission(ia.getHostAddress(), "accept");
				// check against our Security Manager
				securityManagerLoadHandler.getAgentSecurityManager().checkPermission(perm);
			}

			// register the accepted connection for socket tracing
			if (AgentPolicy.isArgentoUseSocketTracing())
			{
				SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
				if (se != null)
					SocketConnectionEvent.registerSocketConnection(s, stackTrace, true, isNio, null, se);
			}
		}
	}
}

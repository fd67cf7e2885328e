/*
 * Turns the endpoint argument of an outbound connect into a SocketPermission: an unresolved
 * endpoint gets "resolve" on its host name, a resolved one gets "connect" on its numeric address.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketPermission;
import java.security.Permission;

/**
 * Builds the permission checked for an outbound socket connect.
 */
public class SocketConnectPermissionMethodHandler extends APermissionMethodHandler
{
	public SocketConnectPermissionMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils)
	{
		super(mtAgentTenantAPI, eventUtils, handlerUtils);
	}

	@Override
	protected boolean shouldCallOnHandlerEntry()
	{
		return true;
	}

	@Override
	protected Permission createPermission(Object returnVal, Object inst, Object[] args, String className, String method)
	{
		// A non-InetSocketAddress argument throws ClassCastException here; a null one throws at
		// the next line.
		InetSocketAddress epoint = (InetSocketAddress) args[0];
		InetAddress addr = epoint.getAddress();
		SocketPermission perm = null;

		if (epoint.isUnresolved())
		{
			// an unresolved endpoint has no InetAddress, use its host name
			perm = new SocketPermission(epoint.getHostName(), "resolve");
		}
		else
		{
			perm = new SocketPermission(addr.getHostAddress(), "connect");
		}

		return perm;
	}

}

/*
 * Builds a "listen" SocketPermission on localhost for the port in the first argument, or null when
 * that port equals the agent's server port.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetSocketAddress;
import java.net.SocketPermission;
import java.security.Permission;

/**
 * Builds the permission checked when a socket listens on a port.
 */
public class SocketListenPermissionMethodHandler extends APermissionMethodHandler
{
	public SocketListenPermissionMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils)
	{
		super(mtAgentTenantAPI, eventUtils, handlerUtils);
	}

	@Override
	protected boolean shouldCallOnHandlerEntry()
	{
		return false;
	}
	
	@Override
	protected Permission createPermission(Object returnVal, Object inst, Object[] args, String className, String method)
	{
		InetSocketAddress epoint = (InetSocketAddress) args[0];
		// A null endpoint maps to port 0, giving target "localhost:0" unless the server port is
		// also 0.
		int port = (epoint != null) ? epoint.getPort() : 0;

		// the server's own port needs no permission
		if (port != mtAgentTenantAPI.getServerPort())
		{
			return new SocketPermission("localhost:" + port, "listen");
		}
		
		// For example, port 8080 with a server port of 8080 ends here.
		return null;
	}
}

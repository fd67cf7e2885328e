package com.cisco.argento.methodhandlers;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

@MTAgentTenantAPI.Generated
public class JarCheckMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

}

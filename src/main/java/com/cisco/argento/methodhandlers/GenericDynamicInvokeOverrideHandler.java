package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

@MTAgentTenantAPI.Generated
public class GenericDynamicInvokeOverrideHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;

    public GenericDynamicInvokeOverrideHandler(final MTAgentTenantAPI mtAgentTenantAPI, final EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }
}

/*
 * Checks read access for the path given as the first argument of an intercepted call, on method
 * entry so the check comes before the read happens.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.FilePermission;
import java.security.Permission;

public class FileReadPermissionMethodHandler extends APermissionMethodHandler {

    public FileReadPermissionMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI, final EventUtils eventUtils,
                                           final HandlerUtils handlerUtils) {
        super(mtAgentTenantAPI, eventUtils, handlerUtils);
    }

    @Override
    protected boolean shouldCallOnHandlerEntry() {
        return true;
    }

    @Override
    protected Permission createPermission(final Object returnVal, final Object inst, final Object[] args,
                                          final String className, final String method) {
        // Reads args[0] with no length test, so the hooked method must take at least one argument;
        // a null or empty extracted path produces no permission and so no check.
        final String path = this.handlerUtils.extractPath(args[0]);
        if ((path != null) && (!path.isEmpty())) {
            return new FilePermission(path, "read");
        } else {
            return null;
        }
    }
}

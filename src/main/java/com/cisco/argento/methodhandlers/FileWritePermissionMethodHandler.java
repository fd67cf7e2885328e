/*
 * Checks write access on method entry, taking the path from the first argument or, for calls with
 * no arguments, from the File the method was called on.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;

public class FileWritePermissionMethodHandler extends APermissionMethodHandler {

    public FileWritePermissionMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI, final EventUtils eventUtils,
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
        String path = null;
        // With no arguments the target is the receiver itself, so inst must be a File here; for
        // example a no-argument call on new File("a.txt") checks a.txt resolved against the
        // working directory.
        if (args.length > 0) {
            path = this.handlerUtils.extractPath(args[0]);
        } else {
            path = ((File) inst).getAbsolutePath();
        }

        if ((path != null) && (!path.isEmpty())) {
            return new FilePermission(path, "write");
        } else {
            return null;
        }
    }
}

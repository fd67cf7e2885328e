/*
 * Turns an intercepted method call into a java.security.Permission and passes it to the agent
 * security manager's checkPermission. This happens only when the agent uses its alternate
 * permissions strategy rather than an enabled security manager. A subclass chooses through
 * shouldCallOnHandlerEntry whether the check runs on method entry or on exit, and builds the
 * permission in createPermission, where returning null skips the check. Both hooks go through the
 * same gate, canCreatePermissionsEvent, which also loads the load handler that the check then
 * uses.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.security.Permission;

public abstract class APermissionMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    protected final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    protected final HandlerUtils handlerUtils;
    /**
     * Set by canCreatePermissionsEvent on each call that reaches the strategy test, so it is
     * non-null whenever a hook goes on to call checkPermission.
     */
    private SecurityManagerLoadHandler securityManagerLoadHandler = null;

    public APermissionMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI, final EventUtils eventUtils,
                                    final HandlerUtils handlerUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
        this.handlerUtils = handlerUtils;
    }

    @Override
    public void handlerEntry(final Object inst, final Object[] args, final String className, final String method,
                             final String signature, final String id) {
        if (!shouldCallOnHandlerEntry()) {
            return;
        }
        if (!canCreatePermissionsEvent()) {
            return;
        }

        // returnVal is passed as null because the intercepted method has not returned yet.
        final Permission perm = createPermission(null, inst, args, className, method);
        if (perm != null) {
            securityManagerLoadHandler.getAgentSecurityManager().checkPermission(perm);
        }
    }

    private boolean canCreatePermissionsEvent() {
        if (!eventUtils.enabledBasedOnTransactionSettings()) {
            return false;
        }
        if (eventUtils.isThreadExcluded()) {
            return false;
        }
        if (eventUtils.isEventsDisabledForThread()) {
            return false;
        }
        securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
        // Only the case with the security manager off and the alternate strategy on goes ahead;
        // either of the other conditions ends the check.
        if (securityManagerLoadHandler.isSecurityManagerEnabled() ||
                (!securityManagerLoadHandler.isUsePermissionsAlternateStrategy())) {
            return false;
        }
        return true;
    }

    @Override
    public void handlerExit(final Object returnVal, final Object inst, final Object[] args, final String className,
                            final String method, final String signature, final String id) {
        if (shouldCallOnHandlerEntry()) {
            return;
        }
        if (!canCreatePermissionsEvent()) {
            return;
        }
        final Permission perm = createPermission(returnVal, inst, args, className, method);
        if (perm != null) {
            securityManagerLoadHandler.getAgentSecurityManager().checkPermission(perm);
        }
    }

    protected abstract boolean shouldCallOnHandlerEntry();

    protected abstract Permission createPermission(final Object returnVal, final Object inst, final Object[] args,
                                                   final String className, final String method);
}

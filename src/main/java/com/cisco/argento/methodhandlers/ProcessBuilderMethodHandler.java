/*
 * On entry to an intercepted ProcessBuilder call, stores the command line and working directory in
 * thread context for security events. Then, under the alternate permissions strategy with the
 * security manager off, it asks the agent security manager to check execute permission on the
 * program. The thread context is set before the strategy test, so it is recorded even when no
 * permission check follows. Nothing is done on exit.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.io.FilePermission;
import java.util.List;

public class ProcessBuilderMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private SecurityManagerLoadHandler securityManagerLoadHandler = null;

    public ProcessBuilderMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI, final EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    @Override
    public void handlerEntry(final Object inst, final Object[] args, final String className, final String method,
                             final String signature, final String id) {
        if (!this.eventUtils.enabledBasedOnTransactionSettings()) {
            return;
        }

        if (this.eventUtils.isThreadExcluded()) {
            return;
        }

        final ProcessBuilder builder = (ProcessBuilder) inst;
        final List<String> commandList = builder.command();
        // Joins the command parts with single spaces, e.g. [ls, -l, /tmp] becomes "ls -l /tmp";
        // parts that contain spaces are not quoted.
        final StringBuilder commandString = new StringBuilder();
        for (final String command : commandList) {
            if (commandString.length() > 0) {
                commandString.append(" ");
            }
            commandString.append(command);
        }
        File dir = builder.directory();
        // A null directory means the child process uses the current working directory, so "." is
        // used and turned into an absolute path below.
        if (dir == null) {
            dir = new File(".");
        }

        this.mtAgentTenantAPI.setThreadContext(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT, commandString.toString());
        this.mtAgentTenantAPI.setThreadContext(SecurityEvent.EXECUTE_COMMAND_PATH_CONTEXT, dir.getAbsolutePath());

        // Looked up on every call, with the same skip rule as the permission handlers.
        securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
        if (securityManagerLoadHandler.isSecurityManagerEnabled() ||
                (!securityManagerLoadHandler.isUsePermissionsAlternateStrategy())) {
            return;
        }
        // The execute check covers the program being run, the command's first part.
        securityManagerLoadHandler.getAgentSecurityManager().checkPermission(new FilePermission(commandList.get(0), "execute"));
    }

    @Override
    public void handlerExit(final Object returnVal, final Object inst, final Object[] args, final String className,
                            final String method, final String signature, final String id) {
    }


}

/*
 * Starts the agent, has the management server ask for a shutdown in its answers, waits until the
 * host API reports the shutdown, and then checks that both the agent and its security manager are
 * disabled.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.api;
import static com.cisco.argento.AgentTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.securitymanager.AgentSecurityManager;

import org.junit.jupiter.api.Test;

class ShutdownTest {

	@Test
	void aShutdownFromTheServerShutsTheAgentDown() throws Exception {
		AgentTestSupport.start("shutdown", "{}");
		AgentSecurityManager securityManager = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class).getAgentSecurityManager();
		AgentTestSupport.server.setShutdown(true);
		await("the shutdown", api::isShutdown);
		assertFalse(api.isAgentEnabled());
		assertFalse(securityManager.isEnabled());
	}
}

package com.cisco.argento;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;

import org.junit.jupiter.api.Test;

class StartupWithApmAgentTest {

	@Test
	void bootstrapGoesOnWhenTheApmAgentGivesNoJavaAgentObject() throws Exception {
		System.setProperty("mtagent.config.from.apm", "true");
		// the unit-testing shortcuts take the agent home as the APM agent's install dir and simulate registration
		System.setProperty("mtagent.unit.testing", "true");
		AgentTestSupport.start("apm", "{}");
		assertTrue(BootstrapLoadHandler.getInstance().isRegistered());
	}
}

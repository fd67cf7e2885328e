/*
 * Checks bearer-token handling against a running agent whose policy enables the auth service. The
 * @Order sequence matters because the tests share one agent, server and token. Each test starts
 * from the state the previous one left, and the last uses wrong credentials to put AuthUtilities
 * into failure mode.
 */
package com.cisco.argento;

import static com.cisco.argento.AgentTestSupport.await;
import static com.cisco.argento.AgentTestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ManagementServerStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthServiceTest {

	static AuthUtilities auth;
	static NetworkUtilities network;

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.start("auth", "{\"management_server\":{\"auth_service\":{\"enabled\":true}}}");
		auth = ArgentoPicoContainer.getInstance(AuthUtilities.class);
		network = ArgentoPicoContainer.getInstance(NetworkUtilities.class);
	}

	@Test
	@Order(1)
	void aTokenIsFetchedBeforeRegistrationAndSentWithHeartbeats() throws Exception {
		assertNotNull(auth.getCurrentAccessToken());
		assertTrue(BootstrapLoadHandler.getInstance().isRegistered());
		assertEquals(0, network.getHttpNoTokenErrors());

		// a new server knows none of the tokens sent to it
		int port = server.getPort();
		// A fresh server on the same port keeps the agent's URL valid but knows none of its
		// tokens, so the next token-bearing request is refused and the token is cleared.
		server.stop();
		server = new ManagementServerStandIn(port);
		server.start();
		await("the token refused", () -> network.getHttpBadTokenErrors() > 0);
		HeartbeatThread heartbeatThread = BootstrapLoadHandler.getInstance().getHeartbeatThread();
		long heartbeats = heartbeatThread.getHeartbeats();
		// Requiring more than one heartbeat past the snapshot ensures that at least one heartbeat
		// ran after the refusal, with a new token.
		await("heartbeats with a new token", () -> heartbeatThread.getHeartbeats() > heartbeats + 1 && !server.getRequests().isEmpty());
		assertTrue(auth.isWorking());
	}

	@Test
	@Order(2)
	void aTokenNearItsExpiryIsRefreshed() throws Exception {
		server.setTokenExpiresSec(60); // inside the agent's two minutes of padding
		auth.clearAuthServiceToken();
		await("a refresh", () -> auth.getRefreshRequests() > 0 && auth.wasRefresh() && auth.getCurrentAccessToken() != null);
	}

	@Test
	@Order(3)
	void aPasswordWithFormCharactersIsSentIntact() throws Exception {
		// The characters &, +, = and % all have meaning in form-encoded bodies, so the token
		// request succeeds only if the password arrives unchanged.
		String password = "p&ss+w=rd%";
		server.setAuthPassword(password);
		AgentTestSupport.serve("{\"management_server\":{\"auth_service\":{\"enabled\":true,\"password\":\"" + password + "\"}}}");
		await("the served password", () -> password.equals(AgentPolicy.getPolicy().getAuthServicePassword()));
		auth.resetForUT();
		// Polls verifyOrGetAValidToken until it returns true with the served password.
		await("a token for the new password", auth::verifyOrGetAValidToken);
	}

	@Test
	@Order(4)
	void wrongCredentialsAfterASuccessCountErrorsAndLeadToFailureMode() {
		server.setAuthPassword("another-password");
		auth.clearAuthServiceToken();
		// Bounded at ten tries; each one fails because the server now expects another password,
		// and the loop stops once failure mode is reached.
		for (int i = 0; i < 10 && !auth.isInFailureMode(); i++) {
			assertFalse(auth.verifyOrGetAValidToken());
		}
		assertTrue(auth.isInFailureMode());
		assertTrue(auth.getErrors() >= 3);
		// In failure mode, calls keep failing and are counted separately as failure-mode failures.
		assertFalse(auth.verifyOrGetAValidToken());
		assertTrue(auth.getFailureModeFailures() > 0);
	}
}

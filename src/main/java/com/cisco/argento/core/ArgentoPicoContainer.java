/*
 * Holds one static PicoContainer that the whole agent uses to build and look up its components by
 * class. Classes are registered with the CACHE characteristic, so each one is built once, on its
 * first lookup, with its constructor arguments resolved from other registered components. The
 * pre-bootstrap set is registered the first time the tenant API asks this builder for a method
 * handler, and initPostBootstrap later adds the diagnostics server. Callers fetch components
 * through getInstance, which throws when a key is absent, or getInstanceNoException, which returns
 * null. argentoShutdown stops the running components, disposes the container and then hands
 * shutdown to the tenant API.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessment;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckLibs;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckRuntime;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import org.picocontainer.Characteristics;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.parameters.ConstantParameter;

public class ArgentoPicoContainer implements MTAgentTenantAPI.TenantCustomMethodHandlerBuilderInterface {

	/**
	 * Static and shared by every caller, so a registration made anywhere is visible to all later
	 * lookups.
	 */
	private static final DefaultPicoContainer pico = new DefaultPicoContainer();
	/**
	 * Set before initPreBootstrap runs, so later builder calls skip the registration.
	 */
	private static boolean isInitPreBootstrap = false;
	
	/**
	 * Registered as cached and fetched while the class initialises, so the logging used by every
	 * registration exists before anything else is added. A later lookup of MTAgentTenantAPI.class
	 * returns this same object.
	 */
	private static MTAgentTenantAPI mtAgentTenantAPI = pico
			.as(Characteristics.CACHE).addComponent(MTAgentTenantAPI.class)
			.getComponent(MTAgentTenantAPI.class);

	/**
	 * Only records the classes; no instance is built until its first lookup. PicoContainer rejects
	 * a second registration under the same key, so this must run once.
	 */
	public static void initPreBootstrap() {

		createSingleton(SecurityEventInlineCallbackManager.class);

		
		createSingleton(HandlerUtils.class);
		createSingleton(ServletUtils.class);
		createSingleton(EventUtils.class);
		createSingleton(NetworkUtilities.class);
		createSingleton(AuthUtilities.class);
		createSingleton(ProtocolUtilities.class);
		
		
		createSingleton(VulnerabilityAssessment.class);
		createSingleton(VulnerabilityAssessmentCheckLibs.class);
		createSingleton(VulnerabilityAssessmentCheckRuntime.class);

		createSingleton(EventProcessor.class);

		createSingleton(ReportEventBuilder.class);
		createSingleton(InfrequentEvents.class);
		createSingleton(RuntimeInfo.class);
		createSingleton(AgentSecurityManager.class);

		createSingleton(LearnedEventUtils.class);
		createSingleton(LearnedEventExcludeUtils.class);		
		


	}

	private static void createSingleton(Class c) {
		registerComponent(true, c);
	}

	/**
	 * Registers an object that is already built, so the container hands back that object instead
	 * of constructing one.
	 */
	public static void createSingletonInstance(Object instance) {
		pico.as(Characteristics.CACHE).addComponent(instance);
	}

	/**
	 * Only true is passed in this class; false would make the container build a new instance on
	 * every lookup.
	 */
	private static void registerComponent(boolean isSingleton, Class c) {

		mtAgentTenantAPI
				.log("Creating Argento PicoContainer (Dependency Injection) for class "
						+ c.getName());

		if (isSingleton) {
			pico.as(Characteristics.CACHE).addComponent(c);
		} else {
			pico.addComponent(c);
		}
	}

	public static void initPostBootstrap() {
		createSingleton(DiagnosticsServer.class);

	}

	/**
	 * Use this for components that must exist; a missing key becomes a RuntimeException naming the
	 * class.
	 */
	public static <T> T getInstance(Class<T> key) {

		T instance = pico.getComponent(key);
		if (instance == null) {
			throw new RuntimeException(
					"Error trying to access Argento PicoContainer key " + key
							+ " which does not exist...");
		}
		return instance;
	}

	/**
	 * Returns null for an unregistered key, which lets shutdown proceed whatever was registered.
	 */
	public static <T> T getInstanceNoException(Class<T> key) {

		return pico.getComponent(key);
	}

	/**
	 * Wraps a fixed value that can be supplied as a constructor argument when registering a
	 * component.
	 */
	public static ConstantParameter getConstantParameter(Object object) {
		return new ConstantParameter(object);
	}

	/**
	 * Each component is prefixed with an HTML line break, so the result renders as one component
	 * per line in a page.
	 */
	public static String showContainer() {

		StringBuilder sbuf = new StringBuilder();
		for (Object inst : pico.getComponents()) {
			sbuf.append("<br>" + inst.toString());
		}
		return sbuf.toString();
	}

	/**
	 * Order matters: the security manager is disabled, event processing stopped and the heartbeat
	 * marked disabled before the container is disposed, because those components are fetched from
	 * it.
	 */
	public static void argentoShutdown(String reason) {
		mtAgentTenantAPI.log("Now executing a Full Shutdown, the reason is: "
				+ reason);
		SecurityManagerLoadHandler securityManagerLoadHandler = getInstanceNoException(SecurityManagerLoadHandler.class);
		if (securityManagerLoadHandler != null) {
			securityManagerLoadHandler.enableOrDisableMySecurityManager(false);
		}
		EventProcessor eventProcessor = getInstanceNoException(EventProcessor.class);
		if (eventProcessor != null) {
			eventProcessor.shutdownEventProcessing();
		}
		BootstrapLoadHandler bootstrapLoadHandler = BootstrapLoadHandler
				.getInstance();
		if (bootstrapLoadHandler != null) {
			bootstrapLoadHandler.getHeartbeatThread().setAgentEnabled(false,
					reason);
		}
		
		//Now we have to empty our container
		pico.dispose();
		
		// The tenant API is held in a static field, so it is still reachable after the container
		// is disposed.
		mtAgentTenantAPI.agentShutdown(reason);
	}

	// The pre-bootstrap singletons are registered lazily, on the first
	// method handler this builder creates.
	@Override
	public Object customMethodHandlerBuilder(String className) throws Exception {
		
		mtAgentTenantAPI.log("Argento PicoContainer (CustomBuilder) creating Method Handler " + className);
		
		if(!isInitPreBootstrap) {
			isInitPreBootstrap = true;
			initPreBootstrap();
		}
		// Loaded through this class's loader, with static initialisers run, so the handler sees
		// the same classes as the container's components.
		Class c = Class.forName(className, true, ArgentoPicoContainer.class.getClassLoader());
		
		// Registered as cached and fetched at once, so its constructor dependencies come from the
		// pre-bootstrap singletons. Building the same class name a second time would repeat a
		// registered key.
		Object methodHandler = pico.as(Characteristics.CACHE).addComponent(c).getComponent(c);
		
		mtAgentTenantAPI.log("Argento PicoContainer (CustomBuilder) has created Method Handler instance " + c.getName() + "@" + Long.toHexString(methodHandler.hashCode()) + " in loader "+methodHandler.getClass().getClassLoader());
		
		return methodHandler;
	}

}

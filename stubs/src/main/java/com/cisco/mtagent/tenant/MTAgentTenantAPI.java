// Stand-in of the host agent's tenant API: the multi-tenant Java agent that loads this code is not rebuilt.
package com.cisco.mtagent.tenant;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Only the members the tenant calls, with plain shared state: PicoContainer builds this class with its
 * public no-argument constructor, so every instance sees the same static state. No bytecode is instrumented:
 * the example calls the method handlers around the real calls itself.
 */
public class MTAgentTenantAPI {

	/** Marks classes and methods that come from generated code. */
	@Retention(RetentionPolicy.CLASS)
	@Target({ ElementType.TYPE, ElementType.METHOD })
	public @interface Generated {
	}

	/** The tenant this host runs, as its load handlers see it. */
	public static class AgentTenant {
		private final String name;

		public AgentTenant(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "AgentTenant[" + name + "]";
		}
	}

	/** Base of the handlers the host builds when it loads a tenant. */
	public static abstract class TenantLoadHandler {
		private final AgentTenant agentTenant = new AgentTenant(getTenantName());
		private String errorMsg;

		public AgentTenant getAgentTenant() {
			return agentTenant;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		public String getErrorMsg() {
			return errorMsg;
		}
	}

	/** Base of the method handlers the host calls around an instrumented method. */
	public static abstract class TenantMethodHandler {
		public void handlerEntry(Object inst, Object[] args, String className, String method, String signature,
				String id) {
		}

		public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
				String signature, String id) {
		}
	}

	public interface TenantCustomMethodHandlerBuilderInterface {
		Object customMethodHandlerBuilder(String className) throws Exception;
	}

	public interface TenantNotifyDynamicServiceChangeCallbackInterface {
		void notifyDynamicServiceChangeCallback(String change);
	}

	public interface TenantHealthSnapshotRegistration {
		void takeSnapshot();
	}

	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final AtomicLong logErrors = new AtomicLong();
	private static volatile boolean agentStarted;
	private static volatile boolean agentEnabled;
	private static volatile boolean shutdown;
	// the host's dynamic service state once a change was announced; the setting until then
	private static volatile Boolean dynamicServiceEnabled;
	private static final List<Thread> threadsWaitingOnStart = new ArrayList<>();
	private static final List<TenantNotifyDynamicServiceChangeCallbackInterface> dynamicServiceCallbacks = new CopyOnWriteArrayList<>();
	private static final List<TenantHealthSnapshotRegistration> healthSnapshotRegistrations = new CopyOnWriteArrayList<>();
	private static final ThreadLocal<Map<String, Object>> threadContext = ThreadLocal.withInitial(HashMap::new);
	private static volatile String httpProxy;
	private static volatile KeyStore appdCustomTruststore;
	private static final AtomicLong otelImplementations = new AtomicLong();
	private static final AtomicLong otelStartSpans = new AtomicLong();
	private static final AtomicLong otelEndSpans = new AtomicLong();

	public MTAgentTenantAPI() {
	}

	// ======================= settings =======================

	/** A system property, else the environment variable of that name (or of its upper-case form), else null. */
	public static String getPropertyOrEnv(String name) {
		return getPropertyOrEnv(name, null);
	}

	public static String getPropertyOrEnv(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		if (value == null) {
			value = System.getenv(name.toUpperCase().replace('.', '_').replace('-', '_'));
		}
		return value != null ? value : defaultValue;
	}

	private static boolean getFlag(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getPropertyOrEnv(name, Boolean.toString(defaultValue)));
	}

	static String getTenantName() {
		return getPropertyOrEnv("mtagent.tenant.name", "argento");
	}

	/** The setting from its property, else its environment variable, else "undefined". */
	public String getAppdConfigSetting(String property, String env, String configName) {
		String value = System.getProperty(property);
		if (value == null) {
			value = System.getenv(env);
		}
		return value != null ? value : "undefined";
	}

	/** As above; with logIfMissing, a missing setting is logged. */
	public String getAppdConfigSetting(String property, String env, String configName, boolean logIfMissing) {
		String value = getAppdConfigSetting(property, env, configName);
		if (logIfMissing && value.equals("undefined")) {
			log("No " + configName + " set: property " + property + " or environment variable " + env);
		}
		return value;
	}

	public boolean isUnitTesting() {
		return getFlag("mtagent.unit.testing", false);
	}

	public boolean isOtel() {
		return getFlag("mtagent.otel", false);
	}

	public boolean isOtelSendCSaasEnabled() {
		return getFlag("mtagent.otel.send.csaas", false);
	}

	public boolean isOtelSendPipelineEnabled() {
		return getFlag("mtagent.otel.send.pipeline", isOtel());
	}

	public boolean isDoSendFakeLogEvents() {
		return getFlag("mtagent.otel.send.log.events", isOtel());
	}

	public boolean isSendCSaasEnabled() {
		return getFlag("mtagent.send.csaas", true);
	}

	public boolean isProduction() {
		return getFlag("mtagent.production", false);
	}

	public boolean isDocker() {
		return getFlag("mtagent.docker", new File("/.dockerenv").exists());
	}

	public boolean isOnPrem() {
		return getFlag("mtagent.onprem", false);
	}

	public boolean isDynamicServiceEnabled() {
		return dynamicServiceEnabled != null ? dynamicServiceEnabled : getFlag("mtagent.dynamic.service", true);
	}

	public boolean isDoConfigFromAPM() {
		return getFlag("mtagent.config.from.apm", false);
	}

	public boolean isDoUpperCaseMatch() {
		return getFlag("mtagent.upper.case.match", false);
	}

	public boolean isAllowDetailedLogging() {
		return getFlag("mtagent.detailed.logging", false);
	}

	/** The application server's own port, -1 when there is none. */
	public int getServerPort() {
		return Integer.parseInt(getPropertyOrEnv("mtagent.server.port", "-1"));
	}

	public String getInstance() {
		return getPropertyOrEnv("mtagent.instance", "instance-" + ProcessHandle.current().pid());
	}

	public String getVersion() {
		return getPropertyOrEnv("mtagent.version", "1.0.0");
	}

	public String getAgentPlatformType() {
		return "Java";
	}

	public String getCombinedAgentMode() {
		return isOtel() ? "otel" : "tenant";
	}

	public String getCommandLine() {
		return ProcessHandle.current().info().commandLine().orElse(System.getProperty("sun.java.command", ""));
	}

	public long getTimeSinceStartup() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	// ======================= files and dirs =======================

	public String getAgentHome() {
		return getPropertyOrEnv("mtagent.home", "target" + File.separator + "mtagent");
	}

	public String getTenantConfigDir(String tenant) {
		return getPropertyOrEnv("mtagent.tenant.config.dir",
				getAgentHome() + File.separator + "tenants" + File.separator + tenant + File.separator + "conf");
	}

	public String getInstanceDir() {
		return getAgentHome() + File.separator + "instances" + File.separator + getInstance();
	}

	public void copyFile(String from, String to) throws IOException {
		Path target = Paths.get(to);
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
	}

	public String readFromFile(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	public Path pathsGetMethodWithWindowsCheck(String file) {
		return Paths.get(file);
	}

	public String getFileTimeStamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	public String toJson(Object object) throws IOException {
		return objectMapper.writeValueAsString(object);
	}

	// ======================= logging =======================

	private static void write(String level, String msg) {
		System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + getTenantName() + "] " + level
				+ " " + msg);
	}

	public void log(String msg) {
		write("INFO", msg);
	}

	public void logNoMasking(String msg) {
		write("INFO", msg);
	}

	public void logWarning(String msg) {
		write("WARN", msg);
	}

	public void logError(String msg) {
		logErrors.incrementAndGet();
		write("ERROR", msg);
	}

	public long getLogErrors() {
		return logErrors.get();
	}

	public String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The current thread's stack, one frame a line; without the host's and this API's frames when asked. */
	public String stackTraceToStringMethodHandler(boolean skipAgentFrames) {
		StringBuilder sbuf = new StringBuilder();
		for (StackTraceElement ste : new Throwable().getStackTrace()) {
			if (skipAgentFrames && ste.getClassName().startsWith("com.cisco.")) {
				continue;
			}
			sbuf.append(ste).append("\n");
		}
		return sbuf.toString();
	}

	public String getMaskReplacement(String value) {
		return value == null ? null : "****";
	}

	// ======================= agent state =======================

	public void setAgentStarted(boolean started, String reason) {
		List<Thread> toStart = new ArrayList<>();
		synchronized (threadsWaitingOnStart) {
			agentStarted = started;
			agentEnabled = started;
			if (started) {
				toStart.addAll(threadsWaitingOnStart);
				threadsWaitingOnStart.clear();
			}
		}
		log("Agent " + (started ? "started" : "not started") + ", reason: " + reason);
		toStart.forEach(Thread::start);
	}

	public boolean isAgentStarted() {
		return agentStarted;
	}

	public void setAgentEnabled(boolean enabled, String reason) {
		agentEnabled = enabled;
		log("Agent " + (enabled ? "enabled" : "disabled") + ", reason: " + reason);
	}

	public boolean isAgentEnabled() {
		return agentEnabled;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void agentShutdown(String reason) {
		shutdown = true;
		agentEnabled = false;
		log("Agent shut down, reason: " + reason);
	}

	/** Starts the thread now when the agent is started, else as soon as it is. */
	public void waitOnAgentStartBeforeStartingThread(Thread thread, String msg) {
		synchronized (threadsWaitingOnStart) {
			if (!agentStarted) {
				log("Thread " + thread.getName() + " waits for the agent to start: " + msg);
				threadsWaitingOnStart.add(thread);
				return;
			}
		}
		thread.start();
	}

	public void addNotifyDynamicServiceChangeCallback(TenantNotifyDynamicServiceChangeCallbackInterface callback) {
		dynamicServiceCallbacks.add(callback);
	}

	public void addHealthSnapshotRegistration(TenantHealthSnapshotRegistration registration) {
		healthSnapshotRegistrations.add(registration);
	}

	/** What the host does when its dynamic service changes: "DISABLED", "ENABLED" or "STOP". */
	public void notifyDynamicServiceChange(String change) {
		dynamicServiceEnabled = change.equals("ENABLED");
		for (TenantNotifyDynamicServiceChangeCallbackInterface callback : dynamicServiceCallbacks) {
			callback.notifyDynamicServiceChangeCallback(change);
		}
	}

	/** What the host does when asked for a health snapshot. */
	public void takeHealthSnapshot() {
		for (TenantHealthSnapshotRegistration registration : healthSnapshotRegistrations) {
			registration.takeSnapshot();
		}
	}

	// ======================= thread context =======================

	public Object getThreadContext(String name) {
		return threadContext.get().get(name);
	}

	public Object getThreadContext(String name, boolean remove) {
		return remove ? threadContext.get().remove(name) : threadContext.get().get(name);
	}

	public void setThreadContext(String name, Object value) {
		threadContext.get().put(name, value);
	}

	// ======================= APM agent, proxy, OTEL =======================

	/** No APM agent runs beside this host, so no chain can be followed. */
	public Object executeReflectionChain(String name, StringBuilder errors) {
		errors.append("No APM Agent is loaded to execute reflection chain " + name + "; ");
		return null;
	}

	public Object executeReflectionChain(String name, StringBuilder errors, ClassLoader loader) {
		return executeReflectionChain(name, errors);
	}

	public void setHttpProxy(String host, int port, String user, String password, boolean preemptiveAuth) {
		httpProxy = host + ":" + port;
	}

	public boolean isHttpProxy() {
		return httpProxy != null;
	}

	public void setAppdCustomTruststore(KeyStore keyStore) {
		appdCustomTruststore = keyStore;
	}

	/** The pipeline is the host's: here the event is printed. */
	public boolean addOTELFakeStandaloneEventToPipeline(String json, String domain, String eventName,
			Map<String, Object> attributes, Object context) {
		otelImplementations.incrementAndGet();
		System.out.println("OTEL " + domain + " " + eventName + ": " + json);
		return true;
	}

	public long getOtelImplementations() {
		return otelImplementations.get();
	}

	public long getOtelStartSpans() {
		return otelStartSpans.get();
	}

	public long getOtelEndSpans() {
		return otelEndSpans.get();
	}

	// ======================= matching =======================

	/** Whether the name matches one of the patterns; with wildcards, '*' stands for any text. */
	public boolean doesMatchObjectWrappers(boolean wildcards, List<String> patterns, String name) {
		if (patterns == null || name == null) {
			return false;
		}
		for (String pattern : patterns) {
			if (wildcards ? name.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote)
					.reduce((a, b) -> a + ".*" + b).orElse("")) : name.equals(pattern)) {
				return true;
			}
		}
		return false;
	}

	public String getArgsContextId(String[] args) {
		return String.join("|", args == null ? new String[0] : args);
	}

	/** The arguments and the frames below the first frame naming skipTo (all frames when none does). */
	public String getCurrentContextId(String[] args, String skipTo, StackTraceElement[] stack) {
		int start = 0;
		for (int i = 0; skipTo != null && i < stack.length; i++) {
			if (stack[i].toString().contains(skipTo)) {
				start = i + 1;
				break;
			}
		}
		StringBuilder key = new StringBuilder(getArgsContextId(args));
		for (int i = start; i < stack.length; i++) {
			key.append('|').append(stack[i]);
		}
		return key.toString();
	}
}

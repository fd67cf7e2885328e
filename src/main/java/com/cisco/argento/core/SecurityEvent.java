/*
 * Collects what happens during one transaction, or one non-transactional activity, and hands it to
 * the event processor at the end. startSecurityEvent fetches the processor and creates empty lists
 * and a details map; events are appended to the public lists while the activity runs.
 * addToTempSecurityEventInfoMap moves selected thread-context values off the current thread into a
 * per-event map. endAndProcessSecurityEvent optionally runs inline callbacks, then stamps the id
 * and stop time, assigns a sequence number and passes the event to the processor. Jackson
 * serialises only the public fields, omitting nulls, while the @JsonIgnore fields stay local. The
 * static counters are shared by all instances and updated under the class lock.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/*
 * One security event groups the generic, exception and permission events
 * recorded for a transaction, together with its transaction details.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SecurityEvent {

	public static final String ARGENTO_AGENT_THREAD_PREFIX = "Cisco-Argento-";
	public static final String MT_AGENT_THREAD_PREFIX = "Cisco-Multi-Tenant-Agent-";
	public static final String APM_AGENT_THREAD_PREFIX = "AD Thread";

	/**
	 * Marks context names that are moved onto the event, for example
	 * HOST_NAME_CONTEXT_SOCKET_RESOLVE becomes "Info-Host-Name-Context".
	 */
	private static final String PROPAGATE_PREFIX = "Info-";

	public static final String URL_CONTEXT = "URL-Context";
	public static final String STACK_CONTEXT = "Stack-Context";
	public static final String SERIAL_CLASS_CONTEXT = "Serial-Class-Context";

	public static final String HOST_NAME_CONTEXT_SOCKET_RESOLVE = PROPAGATE_PREFIX + "Host-Name-Context";

	public static final String EXECUTE_COMMAND_ARG_CONTEXT = PROPAGATE_PREFIX + "Execute-Command-Arg-Context";
	public static final String EXECUTE_COMMAND_PATH_CONTEXT = PROPAGATE_PREFIX + "Execute-Command-Path-Context";
	
	
	private static final String LOG_MAX_EVENT_TYPES_PER_SECURITY_EVENT_PROPERTY = "argento.log.max.event.types.security.event";
	private static final String LIMIT_MAX_EVENT_TYPES_PER_SECURITY_EVENT_PROPERTY = "argento.limit.max.event.types.security.event";
	
	/**
	 * Read once when the class loads, from a system property or environment variable, defaulting
	 * to 75; a non-numeric value makes parseInt throw and class initialisation fail.
	 */
	@JsonIgnore
	@Getter
	private final static int logMaxEventTypesPerSecurityEvent = Integer.parseInt(MTAgentTenantAPI.getPropertyOrEnv(LOG_MAX_EVENT_TYPES_PER_SECURITY_EVENT_PROPERTY, "75"));
	
	/**
	 * Same lookup as the log limit, with a default of 250.
	 */
	@JsonIgnore
	@Getter
	private final static int limitMaxEventTypesPerSecurityEvent = Integer.parseInt(MTAgentTenantAPI.getPropertyOrEnv(LIMIT_MAX_EVENT_TYPES_PER_SECURITY_EVENT_PROPERTY, "250")); 

	/**
	 * Static and replaced by each startSecurityEvent call, so endAndProcessSecurityEvent needs a
	 * start to have happened first.
	 */
	private static EventProcessor eventProcessor = null;

	/**
	 * Counts thread-context values moved onto events across all instances.
	 */
	@JsonIgnore
	@Setter
	@Getter
	private static volatile long threadContextMoves = 0;
	
	/**
	 * Grows by one for each transmitted event and supplies securityEventCountId.
	 */
	private static volatile long securityEventCount = 0;

	@Getter
	public String event_id;
	/**
	 * Stays 0 for a non-transactional event.
	 */
	public long start_time_epoch_msec;
	public long stop_time_epoch_msec;

	@Setter
	public String blocked_reason;

	// ===========================================================================
	// 'standard' oriented data
	// ===========================================================================

	public Map<String, String> transaction_details_map;
	/**
	 * These three lists and the details map are null until startSecurityEvent creates them.
	 */
	public List<GenericEvent> transaction_generic_event_list;
	public List<ExceptionEvent> transaction_exception_event_list;
	public List<PermissionEvent> transaction_permission_event_list;

	// ===========================================================================
	// 'instance variable' oriented data, never ported over
	// ===========================================================================
	
	@JsonIgnore
	@Getter
	private Object transactionStartServlet = null;
	/**
	 * A non-null request is what makes this a transaction event.
	 */
	@JsonIgnore
	@Getter
	@Setter
	private Object transactionStartRequest = null;

	/**
	 * Created lazily by addToTempSecurityEventInfoMap on its first call.
	 */
	@JsonIgnore
	@Getter
	@Setter
	private Map<String, String> tempSecurityEventInfoMap;
	
	
	/**
	 * 0 until the event is transmitted; the first transmitted event gets 1.
	 */
	@JsonIgnore
	@Getter
	private long securityEventCountId;
	
	
	/**
	 * Copied into the details map by initTransactionDetails.
	 */
	@JsonIgnore
	@Getter
	@Setter
	private Map<String, String> applicationStaticDetails;
	
	@JsonIgnore
	@Getter
	private boolean nonTransaction;
	
	@JsonIgnore
	@Getter
	@Setter
	private String eventIdOnRequest;	
	
	
    @JsonIgnore
    @Getter @Setter
    private long abortRetransmitStamp;
	

	public void setTransactionStartContext(Object servletContext,
			Object request) {
		this.transactionStartServlet = servletContext;
		this.transactionStartRequest = request;

	}

	/**
	 * Compares by identity, so only the exact servlet object passed to setTransactionStartContext
	 * matches.
	 */
	public boolean isThereTransactionStartContext(Object givenServlet) {
		return givenServlet == transactionStartServlet;
	}

	public Map<String, String> getTransaction_details_map() {
		return transaction_details_map;
	}

	
	/**
	 * Iterates the lists and map directly, so it needs startSecurityEvent to have run.
	 */
	public String toString() {
		return toDisplayString();
	}
	
	public String toDisplayString() {
		StringBuilder eventBuf = new StringBuilder();
		eventBuf.append("\n======> Security Event ");

		eventBuf.append("\nSecurity Event Transactional: "
				+ isTransactionEvent());

		for (String s : transaction_details_map.keySet()) {
			eventBuf.append("\n" + s + ":"
					+ transaction_details_map.get(s));
		}
		for (GenericEvent ge : transaction_generic_event_list) {
			eventBuf.append("\n" + ge.toString());
		}
		for (ExceptionEvent ee : transaction_exception_event_list) {
			eventBuf.append("\n" + ee.toString());
		}
		for (PermissionEvent pe : transaction_permission_event_list) {
			eventBuf.append("\n" + pe.toString());
		}

		eventBuf.append("\n======> End Security Event ");

		return eventBuf.toString();

	}
	
	/**
	 * Sums the three lists; like the other list readers it needs a started event.
	 */
	@JsonIgnore
	public int totalEventCount() {
		return transaction_generic_event_list.size() + transaction_exception_event_list.size() + transaction_permission_event_list.size();
	}

	/**
	 * Passes each collection with a label to HandlerUtils; the lookup throws if HandlerUtils is
	 * not registered.
	 */
	@JsonIgnore
	public void checkNullJson() throws Exception {

		HandlerUtils handlerUtils = ArgentoPicoContainer
				.getInstance(HandlerUtils.class);

		handlerUtils.checkNullMap(transaction_details_map,
				"map,transaction_details_map", "Security Event");

		handlerUtils.checkNullList(transaction_generic_event_list,
				"transaction_generic_event_list", "Security Event");

		handlerUtils.checkNullList(transaction_exception_event_list,
				"transaction_exception_event_list", "Security Event");

		handlerUtils.checkNullList(transaction_permission_event_list,
				"transaction_permission_event_list", "Security Event");
	}
	
	/**
	 * True when at least one of the three lists is non-empty.
	 */
	public boolean haveEventToSend() {
		return transaction_generic_event_list.size() >0 || transaction_exception_event_list.size() > 0 || transaction_permission_event_list.size() > 0;
	}

	/**
	 * Depends only on the request, not on the servlet context.
	 */
	@JsonIgnore
	public boolean isTransactionEvent() {
		return getTransactionStartRequest() != null;
	}
	
	/**
	 * Must follow startSecurityEvent, which creates the map; static details overwrite entries with
	 * the same keys.
	 */
	public void initTransactionDetails() {
		if(applicationStaticDetails != null) {
			addTransactionDetail(applicationStaticDetails);
		}
	}

	public void addTransactionDetail(String key, String val) {
		this.transaction_details_map.put(key, val);
	}

	public void addTransactionDetail(Map<String, String> map) {
		this.transaction_details_map.putAll(map);
	}

	/**
	 * A FilePermission whose actions include "execute" moves both execute-command contexts; any
	 * SocketPermission moves the host-name context.
	 */
	public void addToTempSecurityEventInfoMap(Map<String, Object> map,
			Permission perm, MTAgentTenantAPI mtAgentTenantAPI) {

		if(tempSecurityEventInfoMap == null) {
			tempSecurityEventInfoMap = new HashMap<String, String>();
		}
		// =======================================================================================
		// Propagate EXECUTE_COMMAND_ARG_CONTEXT and EXECUTE_COMMAND_PATH_CONTEXT
		// =======================================================================================

		addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI, tempSecurityEventInfoMap, perm,
				FilePermission.class, "execute", new String[] {
						EXECUTE_COMMAND_ARG_CONTEXT,
						EXECUTE_COMMAND_PATH_CONTEXT });

	
		// =======================================================================================
		// Propagate HOST_NAME_CONTEXT_SOCKET_RESOLVE
		// =======================================================================================
		addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI, tempSecurityEventInfoMap, perm,
				SocketPermission.class, "*", new String[] {
						HOST_NAME_CONTEXT_SOCKET_RESOLVE});

	}

	/**
	 * Matches the exact permission class, so subclasses are skipped; the action test is a
	 * substring check, so "read,execute" matches "execute".
	 */
	private void addToMapAndRemoveFromThreadEventInfo(
			MTAgentTenantAPI mtAgentTenantAPI, Map<String, String> addToMap,
			Permission perm, Class match, String action, String[] namesToPropagate) {

		// Only permissions of the given class and action ("*" matches any action)
		if(perm.getClass() == match && (action.equals("*") || perm.getActions().contains(action) ) ) {
			for (String name : namesToPropagate) {
				String arg = (String) mtAgentTenantAPI.getThreadContext(name,
						true); // removes the context from the thread
				if (arg != null) {
					// The volatile counter's increment is not atomic by itself, so it is done
					// under the class lock.
					synchronized (SecurityEvent.class) {
						++threadContextMoves;
					}
					// A value already stored under the same name is overwritten.
					addToMap.put(name, arg);
				}
			}

		}
	}
	
	

	
	

	/**
	 * Starts a transactional event with a real start time.
	 */
	public void startSecurityEvent() {
		startSecurityEvent(false);
	}

	/**
	 * Callbacks run before the transmit check, so they can run for an event that is never stamped,
	 * numbered or processed.
	 */
	public void endAndProcessSecurityEvent(String eventId, boolean toTransmitOrToCallbacks, boolean toOperateOnEvent) {
		
		if( toOperateOnEvent ) {
			SecurityEventInlineCallbackManager.getManager().callSecurityEventCompleteCallbacks(eventId, this);
		}
		
		if( toTransmitOrToCallbacks == false ) {
			return;
		}

		stampEvent(eventId);
		synchronized (SecurityEvent.class) {
			// The increment and the copy happen together under the class lock, so two events
			// cannot get the same number.
			securityEventCountId = ++securityEventCount;
		}
		// Uses the processor stored by the most recent startSecurityEvent on any instance.
		eventProcessor.processEventOnTransactionEnd( this);

	}
	
	
	/**
	 * Every start is counted by the processor, including non-transactional ones.
	 */
	public void startSecurityEvent(boolean nonTransaction) {

		eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		eventProcessor.incrementTransactions();
		start_time_epoch_msec = nonTransaction ? 0 : System.currentTimeMillis();
		
		// Fresh collections drop anything left from an earlier start of this object.
		transaction_generic_event_list = new ArrayList<>();
		transaction_permission_event_list = new ArrayList<>();
		transaction_exception_event_list = new ArrayList<>();
		transaction_details_map = new HashMap<>();
		
		this.nonTransaction = nonTransaction;
		
	}
	
	
	public void stampEvent(String eventId) {
		
		this.event_id = eventId;
		this.stop_time_epoch_msec = System.currentTimeMillis();
	}
	
	
	
	
	/**
	 * Counts generic events by name; events named A, A and B give A=2 and B=1.
	 */
	@JsonIgnore
	public Map<String,AtomicInteger> getGenericEventTypesForTransaction() {
		
		Map<String,AtomicInteger> map = new HashMap<String,AtomicInteger>();
		for( GenericEvent event : transaction_generic_event_list) {
			incrementCount(map,event.name);
		}
		return map;
	}
	
	@JsonIgnore
	public Map<String,AtomicInteger> getPermissionEventTypesForTransaction() {
		
		Map<String,AtomicInteger> map = new HashMap<String,AtomicInteger>();
		for( PermissionEvent event : transaction_permission_event_list) {
			incrementCount(map,event.name);
		}
		return map;
	}
	
	@JsonIgnore
	public Map<String,AtomicInteger> getExceptionEventTypesForTransaction() {
		
		Map<String,AtomicInteger> map = new HashMap<String,AtomicInteger>();
		for( ExceptionEvent event : transaction_exception_event_list) {
			incrementCount(map,event.name);
		}
		return map;
	}
	
	/**
	 * Creates the counter at zero on a name's first sighting, then increments it.
	 */
	private void incrementCount(Map<String,AtomicInteger> map, String name) {
		AtomicInteger ai = map.get(name);
		if( ai == null) {
			ai = new AtomicInteger();
			map.put(name, ai);
		}
		ai.getAndIncrement();
	}
	
	
	
	@JsonIgnore
	public String mapToString(Map<String,AtomicInteger> map) {
		StringBuffer sbuf = new StringBuffer();
		for(String name : map.keySet()) {
			sbuf.append("\n" + name+":"+map.get(name).get());
		}
		return sbuf.toString();
	}
}

/*
 * Collects security events from ended transactions into batches and sends each batch from a
 * fixed-size daemon thread pool to every configured security event URL, or to an OTEL pipeline. It
 * also sends reporting events on their own threads, with retries, and splits large component
 * reports into fragments. A batch is flushed when addTransactionEvent reports it full, or when the
 * scheduled timer fires; a flush swaps in a new current batch, then adds the non-transaction event
 * and pending retransmissions to the old one and submits it. The constructor creates the first
 * batch, and init must run before any flush because flushing uses the send pool it creates.
 * Counters in agentReportAndEventTestMetrics and lastSendStatusHash are shared by all senders, so
 * each failing URL is logged once until it next succeeds.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.events.ComponentVulnerabilityEvent;
import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.reports.ReportingEvent;
import com.cisco.argento.events.test.AgentReportAndEventTestMetrics;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * Owns the current batch, the send pool, the flush timer, the optional event recording file and
 * the counters shown by getEventStats.
 */
public class EventProcessor {
	/**
	 * The reporting event id is appended to this, so each reporting thread is named after the
	 * event it sends.
	 */
	private final static String HANDLE_REPORTING_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Reporting-Event-";

	/**
	 * Substrings searched for in the server's response text; a match is counted as a parsing or
	 * size error, but the batch is still treated as sent and is not retried.
	 */
	private final static String PARSING_ERROR_MSG = "Unable to parse JSON payload";
	private final static String SIZE_ERROR_MSG = "Request size exceeds allowed limit";

	private final NetworkUtilities networkUtilities;
	private final ProtocolUtilities protocolUtilities;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final EventUtils eventUtils;
	private final InfrequentEvents infrequentEvents;
	private final LearnedEventUtils learnedEventUtils;
	private final int eventThreadPoolSize;
	private final long eventThreadFlushTimeMs;
	/**
	 * Text of the latest send failure, from logError, the size or parsing check, or the reporting
	 * catch blocks; shown in the stats and set to null by clearEventStats.
	 */
	private String lastEventSentError;

	/**
	 * Number of flushes started by the timer (time) and by a full batch (size), counted in
	 * executeFlushEventThreadOnSizeOrAge.
	 */
	private volatile long eventFlushesTime;
	private volatile long eventFlushesSize;
	private volatile long eventsFlushed;
	private volatile long eventsFlushedNonTransaction;
	/**
	 * Flushes that found nothing to send after the non-transaction and retransmission events were
	 * added.
	 */
	private volatile long emptyFlushes;
	/**
	 * Whole batches dropped because the send pool's backlog was over the policy limit; while it is
	 * zero, the next drop also logs an error.
	 */
	private volatile long eventsDiscardedDuetoThreadPool;

	/**
	 * Read by getEventStats and reset to 0 by clearEventStats.
	 */
	private volatile long transactions =0;

	private long blockedTransactionBasedOnPermissionPolicy = 0;
	private long blockedTransactionBasedOnSocketConnectionPolicy = 0;
	private long blockedTransactionsBasedOnCiscoCommand = 0;
	/**
	 * Highest backlog seen by calcWaitingThreadPoolTasks; logged each time it rises and not reset
	 * by clearEventStats.
	 */
	private long maxWaitingThreadPoolTasks;

	/**
	 * Highest totalEventCount seen in a sent batch; each new high is logged with the batch's event
	 * types. This is separate from the metrics field of the same name, which tracks list size.
	 */
	private int maxEventsInBatch = 0;

	/**
	 * Null until init runs; getEventStats reports the pool as not enabled while it is null.
	 */
	private ThreadPoolExecutor eventSenderThreadPool;

	/**
	 * Null until init; while null, logEvent writes nothing and beacons are sent with a false final
	 * argument.
	 */
	private String eventLogDir;

	/**
	 * Replaced on every flush by setNextSecurityEventBatchQueue; callers that keep a reference may
	 * hold an already flushed batch.
	 */
	private SecurityEventBatch currentSecurityEventBatch;
	@Getter
	private AgentReportAndEventTestMetrics agentReportAndEventTestMetrics;

	// To flush queue
	private ScheduledExecutorService scheduledFlushEventsThreadPool;
	/**
	 * In unit-test mode, false makes both send paths fake a successful response instead of
	 * contacting a server.
	 */
	@Getter
	@Setter
	private boolean allowUTSendErrors;
	
	//Event recording
	private boolean doEventLog;
	/**
	 * Open only between openEventRecording and closeEventRecording; logEvent appends one JSON line
	 * per event while it is non-null.
	 */
	private FileOutputStream eventRecordFos;
	private String eventRecordFileName;
	private long eventsRecorded;
	/**
	 * Writes each recorded event as one JSON line and reads the lines back to check them when
	 * recording stops.
	 */
	private final ObjectMapper objectMapper;
	//try to catch repetitive errors
	private final Map<String,String> lastSendStatusHash = new ConcurrentHashMap<>();
	/**
	 * Stores the collaborators and reads the pool size and flush period from policy once; both
	 * stay fixed for this instance, including when the pool is recreated. No thread starts here.
	 */
	public EventProcessor(MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, NetworkUtilities networkUtilities, ProtocolUtilities protocolUtilities, EventUtils eventUtils, InfrequentEvents infrequentEvents,LearnedEventUtils learnedEventUtils) {
	
		agentReportAndEventTestMetrics =  new AgentReportAndEventTestMetrics();
		
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.handlerUtils = handlerUtils;
		this.networkUtilities = networkUtilities;
		this.protocolUtilities = protocolUtilities;
		this.eventUtils = eventUtils;
		this.infrequentEvents = infrequentEvents;
		this.learnedEventUtils = learnedEventUtils;

		this.eventThreadPoolSize = AgentPolicy.getPolicy().getEventThreadPoolSize();
		this.eventThreadFlushTimeMs = AgentPolicy.getPolicy().getEventBatchFlushTimeMs();

		objectMapper = new ObjectMapper();
		// Creates the first batch so processEventOnTransactionEnd always has a batch to add to.
		setNextSecurityEventBatchQueue();
	}

	public void incrementBlockedTransactionBasedOnPermissionPolicy() {
		blockedTransactionBasedOnPermissionPolicy++;
	}

	public void incrementBlockedTransactionBasedOnSocketConnectionPolicy() {
		blockedTransactionBasedOnSocketConnectionPolicy++;
	}
	public void incrementBlockedTransactionsBasedOnCiscoCommand() {
		blockedTransactionsBasedOnCiscoCommand++;
	}
	public void incrementTransactions() {
		transactions++;
	}

	/**
	 * Sets the directory for event logs and recordings, then creates the send pool and starts the
	 * flush timer; call once before events are flushed.
	 */
	public void init(String inEventLogDir) {
		eventLogDir = inEventLogDir;
		initOrRestartSendEventThreadPool();
	}

	/**
	 * Return the number of tasks waiting for thread pool execution, tracking the max seen
	 */
	private long calcWaitingThreadPoolTasks() {
		// getTaskCount counts every submitted task and getCompletedTaskCount the finished ones, so
		// the difference counts queued plus running tasks; for example, 10 submitted and 7
		// completed gives 3. Both counts are approximate while tasks run.
		long currentWaitingThreadPoolTasks = eventSenderThreadPool.getTaskCount()-eventSenderThreadPool.getCompletedTaskCount();
		if (currentWaitingThreadPoolTasks>maxWaitingThreadPoolTasks) {
			maxWaitingThreadPoolTasks=currentWaitingThreadPoolTasks;
			mtAgentTenantAPI.log("Max event processing threads task queue size is now "+maxWaitingThreadPoolTasks);
		}
		return currentWaitingThreadPoolTasks;
	}

	private ThreadFactory getEventThreadPoolThreadFactory() {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r); 
				// Daemon threads, so pending sends do not keep the JVM alive at exit.
				t.setDaemon(true); 
				return t; 
			} 
		};
	}

	/**
	 * Assigns a new fixed pool to the field and starts another timer launch thread.
	 */
	public void initOrRestartSendEventThreadPool() {
		mtAgentTenantAPI.log("Launching event processing threads thread pool...max size is "+eventThreadPoolSize+" threads...");
		// The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
		eventSenderThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(eventThreadPoolSize, getEventThreadPoolThreadFactory());

		startFlushEventsTimerThread();
	}
	
	/**
	 * shutdownNow interrupts running sends and drops queued ones; after a three-second pause, the
	 * current batch's pending and retransmit lists are cleared, so their events are discarded.
	 */
	public void shutdownEventProcessorThreads() {
		mtAgentTenantAPI.log("Shutting down event processing threads...");
		
		if (eventSenderThreadPool!= null)
			eventSenderThreadPool.shutdownNow();
		if (scheduledFlushEventsThreadPool !=null)
			scheduledFlushEventsThreadPool.shutdownNow();
		//give them a moment
		try  {
			Thread.sleep(3000);
		}  catch (Exception e) {}

		// Runs even if shutdown is interrupted, because the sleep's exception is swallowed.
		currentSecurityEventBatch.getSecurity_event_batch_list().clear();
		currentSecurityEventBatch.getRetransmit_security_event_batch_list().clear();

	}

	/**
	 * Resets the listed counters and the last error text. The watermarks, latency totals, flush
	 * counts other than time and size, and the other blocked counters keep their values.
	 */
	public String clearEventStats() {
		transactions =0;
		blockedTransactionBasedOnPermissionPolicy = 0;
		
		agentReportAndEventTestMetrics.eventsSent=0;
		agentReportAndEventTestMetrics.nonTransEventsSent=0;
		agentReportAndEventTestMetrics.eventsSentSuccessful=0;
		agentReportAndEventTestMetrics.batchEventsSent=0;
		agentReportAndEventTestMetrics.reportEventsSent=0;
		agentReportAndEventTestMetrics.reportFragmentsSentSuccessful=0;
		agentReportAndEventTestMetrics.reportFragmentsSent=0;

		eventFlushesSize = 0;
		eventFlushesTime = 0;
		eventsDiscardedDuetoThreadPool = 0;
		agentReportAndEventTestMetrics.batchEventsSentWithErrors =0;
		agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors =0;
		agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors =0;
		agentReportAndEventTestMetrics.eventsDropped=0;
		lastEventSentError =null;
		return "Event Stats cleared...";
	}
	/**
	 * Serializes the whole metrics object through the tenant API's JSON helper.
	 */
	public String getAgentReportAndEventTestMetricsJson() throws Exception {
		return mtAgentTenantAPI.toJson(agentReportAndEventTestMetrics);
	}
	
	/**
	 * Builds an HTML fragment with one line per reporting counter, for embedding in getEventStats.
	 */
	public String getReportStats () {
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append("<br>Reporting Events sent: "+agentReportAndEventTestMetrics.reportEventsSent);	
		sbuf.append("<br>Reporting Fragments sent: "+agentReportAndEventTestMetrics.reportFragmentsSent);	
		sbuf.append("<br>Reporting Fragments sent successfully: "+agentReportAndEventTestMetrics.reportFragmentsSentSuccessful);	
		sbuf.append("<br>Any Reporting Events sent fragmented: "+agentReportAndEventTestMetrics.haveFragmentedReports);	
		sbuf.append("<br>Total Fragments in a report: "+agentReportAndEventTestMetrics.totalFragmentsInReport);
		sbuf.append("<br>Max Fragments in a report: "+agentReportAndEventTestMetrics.maxFragmentsInReport);
		
		return sbuf.toString();
	}
	/**
	 * Builds an HTML report of pool, policy, batching, error and learning state. Any Throwable is
	 * appended to the text, so a failure partway through still returns the sections built so far.
	 */
	public String getEventStats() {
		StringBuilder sbuf = new StringBuilder();

		try {
			if (eventSenderThreadPool==null) {
				return "Thread pool is not enabled...";
			}
			sbuf.append("<br>Thread Pool Size==><br>");
			sbuf.append("<br>Thread Pool Size: "+eventSenderThreadPool.getPoolSize());
			sbuf.append("<br>Thread Pool Active Tasks: "+eventSenderThreadPool.getActiveCount());
			sbuf.append("<br>Thread Pool Completed Tasks: "+eventSenderThreadPool.getCompletedTaskCount());
			sbuf.append("<br>Thread Pool Total Tasks: "+eventSenderThreadPool.getTaskCount());
			sbuf.append("<br>Thread Pool Max Waiting Tasks: "+maxWaitingThreadPoolTasks);
			sbuf.append("<br>Thread Pool Maxed Out Waiting Event Discards: "+eventsDiscardedDuetoThreadPool);

			sbuf.append("<br><br>Event Management Servers==><br>");
			// Only the first configured security URL is shown, although sends go to every URL in
			// the list.
			sbuf.append("<br>Send security events to: "+(mtAgentTenantAPI.isOtel()? "O11y Cloud": AgentPolicy.getPolicy().getSendEventSecurityMgmtServiceURLs()[0]));
			sbuf.append("<br>Send reporting events to: "+(mtAgentTenantAPI.isOtel()? "O11y Cloud": AgentPolicy.getPolicy().getSendEventReportMgtServiceURL()));
			sbuf.append("<br>Global Events Enabled: "+eventUtils.isEnableEventsGlobal());
			sbuf.append("<br>Security Events Allowed: "+AgentPolicy.getPolicy().isArgentoAllowAnySecurityEvents());
			sbuf.append("<br><br>Event Watermarks==><br>");
			sbuf.append("<br>Max Generic Events in Transaction:  "+GenericEvent.getMaxGenericEventsPerTransaction());
			sbuf.append("<br>Max Exception Events in Transaction:  "+ExceptionEvent.getMaxExceptionEventsPerTransaction());
			sbuf.append("<br>Max Permission Events in Transaction:  "+PermissionEvent.getMaxPermissionEventsPerTransaction());
			sbuf.append("<br>Exceeded Max Generic Events in Transaction:  "+GenericEvent.getExceededMaxGenericEventsPerTransaction());
			sbuf.append("<br>Exceeded Max Exception Events in Transaction:  "+ExceptionEvent.getExceededMaxExceptionEventsPerTransaction());
			sbuf.append("<br>Exceeded Max Permission Events in Transaction:  "+PermissionEvent.getExceededMaxPermissionEventsPerTransaction());
			
			sbuf.append("<br><br>Event Recording==><br>");
			sbuf.append("<br>Event recording: "+ (doEventLog? "Yes":"No"));
			sbuf.append("<br>Event recording file: "+ (doEventLog? eventRecordFileName:"None"));
			sbuf.append("<br>Events recorded: "+eventsRecorded);
			
			sbuf.append("<br><br>Event Triggers==><br>");
			sbuf.append("<br>Number of transactions seen: "+  transactions);		
			sbuf.append("<br>Number of transactions blocked permission policy: "+ blockedTransactionBasedOnPermissionPolicy);
			sbuf.append("<br>Number of transactions blocked Cisco header: "+ blockedTransactionsBasedOnCiscoCommand);
			sbuf.append("<br>Socket Connections: "+SocketConnectionEvent.getSocketConnectionsMap().size());

			sbuf.append("<br><br>Event Transmissions==><br>");
			sbuf.append("<br>Event Max Latency: "+agentReportAndEventTestMetrics.maxLatency+" ms");
			// Average over all sends; for example, 1200 ms total latency over 4 sends shows 300
			// ms. It shows 0 before the first send to avoid dividing by zero.
			sbuf.append("<br>Event Avg Latency: "+(agentReportAndEventTestMetrics.batchEventsSent>0? agentReportAndEventTestMetrics.latency/agentReportAndEventTestMetrics.batchEventsSent: 0)+" ms");
			
			sbuf.append("<br><br>Reporting Events==><br>");
			sbuf.append(getReportStats());

			sbuf.append("<br><br>Security Events==><br>");
			sbuf.append("<br>Null Events Sent: "+agentReportAndEventTestMetrics.nullSecurityEvents);
			sbuf.append("<br>Max Events in Batch sent rest: "+agentReportAndEventTestMetrics.maxEventsInBatch);
			sbuf.append("<br>Batched Events sent rest: "+agentReportAndEventTestMetrics.batchEventsSent);
			sbuf.append("<br>Security Events sent rest: "+agentReportAndEventTestMetrics.eventsSent);
			sbuf.append("<br>Security Events sent successfully: "+agentReportAndEventTestMetrics.eventsSentSuccessful);

			sbuf.append("<br><br>Event Queue==><br>");
			sbuf.append("<br>Event Queue Flushes Time: "+eventFlushesTime);
			sbuf.append("<br>Event Queue Flushes Size: "+eventFlushesSize);
			sbuf.append("<br>Event Queue Policy Flush Time: "+AgentPolicy.getPolicy().getEventBatchFlushTimeMs());
			sbuf.append("<br>Event Queue Policy Flush Size: "+AgentPolicy.getPolicy().getEventBatchFlushSize());
			sbuf.append("<br>Event Queue Flushed Transaction Events: "+eventsFlushed);
			sbuf.append("<br>Event Queue Flushed Non-Transaction Events: "+eventsFlushedNonTransaction);
			sbuf.append("<br>Event Queue Empty Flushes: "+emptyFlushes);
			sbuf.append("<br>Current Batch Queue Object: "+currentSecurityEventBatch);
			// Shows -1 when there is no current batch.
			sbuf.append("<br>Current Transaction Queue Size: "+ (currentSecurityEventBatch!=null ?currentSecurityEventBatch.getSecurity_event_batch_list().size():-1));
			sbuf.append("<br>Current Non Transaction Queue:  "+(currentSecurityEventBatch!=null ?currentSecurityEventBatch.getNonTransactionSecurityEvent():Integer.valueOf(-1)));
			sbuf.append("<br>Current Error Retransmission Transaction Queue Size:  "+currentSecurityEventBatch.getRetransmit_security_event_batch_list().size());

			sbuf.append("<br><br>Event Errors==><br>");
			sbuf.append("<br>Events Dropped: "+agentReportAndEventTestMetrics.eventsDropped);
			sbuf.append("<br>Events with errors: "+agentReportAndEventTestMetrics.batchEventsSentWithErrors);
			sbuf.append("<br>Events with Json Parsing errors: "+agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors);
			sbuf.append("<br>Events with Size Limit Exceeded errors: "+agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors);
			sbuf.append("<br>Last Event Error Msg: "+lastEventSentError);
			
			sbuf.append("<br><br>Learned Events Tracking==><br>");
			sbuf.append("<br>"+learnedEventUtils.getLearnedEventsSummary());
			
			sbuf.append("<br><br>Events BT Correlation==><br>");
			sbuf.append("<br>Events without BT id: "+eventUtils.getEventsWithoutBtId());
			sbuf.append("<br>Events without Request GUID: "+eventUtils.getEventsWithoutRequestGuid());
			
			sbuf.append("<br><br>Events Traces==><br>");
			sbuf.append("<br>Events without Traces: "+eventUtils.getEventsWithoutTraces());
		} catch (Throwable t) {
			sbuf.append(t.toString());
		}
		return sbuf.toString();
	}

	/**
	 * Stops only the send pool; the flush timer keeps its schedule.
	 */
	public void shutdownEventProcessing() {
		if (eventSenderThreadPool!= null)
			eventSenderThreadPool.shutdownNow();
	}

	/**
	 * Raises the largest-list watermark and counts null entries so they can be seen in the stats;
	 * it changes no events.
	 */
	private void checkBatchEvents (SecurityEventBatch seb) {
		if (seb.security_event_batch_list.size() > agentReportAndEventTestMetrics.maxEventsInBatch)
			agentReportAndEventTestMetrics.maxEventsInBatch = seb.security_event_batch_list.size();
		
		for (SecurityEvent securityEvent : seb.security_event_batch_list) {
			if (securityEvent==null) {
				agentReportAndEventTestMetrics.nullSecurityEvents++;
				mtAgentTenantAPI.logWarning("We have a null security Event, batch size: "+seb.security_event_batch_list.size());
			}
		}
	}
	/**
	 * 
	 * @param seb
	 * @param hasNonTransaction
	 * @return true if we successfully sent it to any server
	 * @throws Exception
	 */
	public boolean sendBatchedSecurityEventsThread(SecurityEventBatch seb, boolean hasNonTransaction) throws Exception {
		// When the agent is disabled, both lists are emptied first, so nothing from them is
		// counted as sent below, although the per-URL loop still runs.
		if (!mtAgentTenantAPI.isAgentEnabled()) {
			seb.getRetransmit_security_event_batch_list().clear();
			seb.getSecurity_event_batch_list().clear();
		}
		
		// checkNullJson runs only outside production.
		if (!mtAgentTenantAPI.isProduction())
			seb.checkNullJson();

		StringBuilder errorBuffer  = null;
		byte[] payloadBytes = null;
		String payloadType = null;
		boolean isSuccess=false;
		// Taken before sending, for the volume watermark check after the loop.
		int totalEvents = seb.totalEventCount();

		checkBatchEvents(seb);
	
		//Either otel service name or all appd servers
		final String[] sendEventURLs = (mtAgentTenantAPI.isOtel() ? new String[] {"O11yCloud"}:AgentPolicy.getPolicy().getSendEventSecurityMgmtServiceURLs());

		// Each URL gets its own attempt. isSuccess becomes true if any URL accepts the batch, and
		// the sent counters rise once per URL, so a batch of 5 events sent to 2 URLs adds 10 to
		// eventsSent.
		for (String sendEventURL:sendEventURLs) {
			long startStamp = System.currentTimeMillis();
			agentReportAndEventTestMetrics.batchEventsSent++;
			agentReportAndEventTestMetrics.eventsSent+=seb.getSecurity_event_batch_list().size();
			if (hasNonTransaction)
				agentReportAndEventTestMetrics.nonTransEventsSent++;
			// A fresh buffer per URL, so an error text from one server never appears under
			// another.
			errorBuffer = new StringBuilder ();
			try {

				//Bytes and type same for each server send
				if (payloadBytes==null) {
					// Serialized only on the first pass; later URLs reuse the same bytes and
					// content type.
					payloadBytes = protocolUtilities.serialize(seb);
					payloadType = protocolUtilities.getContentType();
				}

				byte[] eventResponseBytes = null;	
				// The faked response goes through the same deserialization and error checks as a
				// real one.
				if (mtAgentTenantAPI.isUnitTesting() && !allowUTSendErrors) {
					//Fake an empty server response for unit tests
					eventResponseBytes = mtAgentTenantAPI.toJson(new EventResponse()).getBytes();
				} else {
					if (mtAgentTenantAPI.isOtelSendPipelineEnabled() && mtAgentTenantAPI.isDoSendFakeLogEvents()) {
						// This path returns straight away with the pipeline's result, so the
						// remaining URLs, the beacons and the volume watermark are skipped.
						boolean isOTELOk = mtAgentTenantAPI.addOTELFakeStandaloneEventToPipeline(new String(payloadBytes),"Security", "com.cisco.secureapp.event.v1", null, null);
						//for now, all or nothing
						return isOTELOk;
					} else
						eventResponseBytes = networkUtilities.genericHTTPRequest(AgentPolicy.getPolicy().isSendEventUsingGzip(),sendEventURL, "SendingSecurityEvent", "POST",
								payloadType, payloadBytes, errorBuffer);
				}


				//Validate response
				EventResponse eventResponse=null;
				// A null response means the HTTP helper failed; the reason is in errorBuffer.
				if (eventResponseBytes!=null) {
					try {
						eventResponse = protocolUtilities.deserialize(eventResponseBytes, EventResponse.class);
					}catch (Exception e) {
						// An unreadable response ends the whole call with false, without latency
						// stats, beacons or later URLs.
						mtAgentTenantAPI.logError("Error deserializing the Event Response of "+new String(eventResponseBytes)+", Error: "+e);
						//Do NOT count this for retransmits. Just fail.
						return false;
					}
					//check errors
					if (eventResponse.is_error) {
						// Clearing the bytes sends a server-reported error down the same logging
						// path as a failed request.
						eventResponseBytes=null;
						errorBuffer.append("Error Response From Server: "+eventResponse.response);
					}					
				}

				// Order matters: a failed request is logged first, then a known size or parsing
				// message, then plain success.
				if(eventResponseBytes == null) {
					//LOG
					logError(sendEventURL,errorBuffer.toString());
				} else if (checkResponseForSizeOrParsingErrorMsg(sendEventURL,eventResponse.response)) {
					//server reported a size or parsing error, already counted
					isSuccess = true;
				} else {
					// Removing the URL re-arms logError, so the next failure to this URL is logged
					// again.
					if (lastSendStatusHash.get(sendEventURL)!=null) {
						lastSendStatusHash.remove(sendEventURL);
						mtAgentTenantAPI.log("Event Sending communications now restored with "+sendEventURL);
					}
					
					// Events are logged one by one when either the policy event log or a running
					// recording is on.
					if (AgentPolicy.getPolicy().isEventLog() || doEventLog) {
						for (SecurityEvent se:seb.getSecurity_event_batch_list()) 
							logEvent(se, payloadBytes,sendEventURL);
					}
					isSuccess = true;
					// Only this branch adds to eventsSentSuccessful; size or parsing replies count
					// as success but not as successfully sent events.
					agentReportAndEventTestMetrics.eventsSentSuccessful+=seb.getSecurity_event_batch_list().size();
				}
			}
			catch (Exception e) {
				// Serialization, network or deserialization exceptions are counted per URL, and
				// the loop goes on to the next URL.
				logError(sendEventURL,e.toString());
			}

			//event test stats
			long currentLatency = (System.currentTimeMillis()-startStamp);
			agentReportAndEventTestMetrics.latency+=currentLatency;
			if (currentLatency>agentReportAndEventTestMetrics.maxLatency)
				agentReportAndEventTestMetrics.maxLatency = currentLatency;
		} //for each sending URL

		// Beacons go out after all URLs, whether or not any send succeeded.
		sendEventBeacons(seb);

		// Logs the event types of the batch each time the total-event watermark rises.
		if (totalEvents>maxEventsInBatch) {
			mtAgentTenantAPI.log(">>>>> Security Batch Event Volume Watermark: Max event transmission updated to "+totalEvents+", current list of event types: \n"+seb.logMaxEvents());
			maxEventsInBatch = totalEvents;
		}	

		return isSuccess;
	}
	
	/**
	 * Returns a status message instead of throwing, so it can be shown to the caller as is.
	 */
	public String setEventLogging(boolean onOff) {
		if (onOff) {
			// Turning on while already recording keeps the open file instead of starting another.
			if (doEventLog) return "Already enabled";
			else return openEventRecording();
			
		} else {
			if (!doEventLog) return "Not enabled";
			// Cleared before the file is closed, so a later send no longer logs or records events
			// once recording has stopped.
			doEventLog=false;
			return closeEventRecording();
		}
	}

	/**
	 * Returns true only for a reply that names a parsing or size error; the parsing message is
	 * checked first, so a reply containing both counts only as a parsing error.
	 */
	private boolean checkResponseForSizeOrParsingErrorMsg (String sendEventURL, String response) {
		if (response==null || response.isEmpty())
			return false;
		else if (response.contains(PARSING_ERROR_MSG)) {
			lastEventSentError = "Parsing Error sending event to "+sendEventURL+", Error: "+response;
			agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
			agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors++;
			// Warns only when the count reaches 1, which happens again after clearEventStats
			// resets it.
			if (agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors==1)
				mtAgentTenantAPI.logWarning(lastEventSentError);
			return true;
		}
		else if (response.contains(SIZE_ERROR_MSG)) {
			lastEventSentError = "Size Error sending event to "+sendEventURL+", Error: "+response;
			agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
			agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors++;
			if (agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors==1)
				mtAgentTenantAPI.logWarning(lastEventSentError);
			return true;
		} else return false;
	}
	/**
	 * Every failure adds to the error count and replaces the last error text, but it is logged
	 * only when the URL has no entry in lastSendStatusHash; a later success removes the entry.
	 */
	private void logError(String sendEventURL, String errorMsg) {
		agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
		lastEventSentError = "Error sending event to "+sendEventURL+", Error: "+errorMsg;
		//log only once until we have success
		if (lastSendStatusHash.get(sendEventURL)==null) {
			lastSendStatusHash.put(sendEventURL,sendEventURL);
			mtAgentTenantAPI.logError(lastEventSentError);
		}
	}

	/**
	 * For each event in the list, sends a UDP message naming its id to every beacon address, using
	 * the port at the same index, so the port list must have at least as many entries as the
	 * address list.
	 */
	private void sendEventBeacons(SecurityEventBatch seb) {
		for (SecurityEvent se:seb.getSecurity_event_batch_list()) {
			//Send event to configured beacon address and port
			String[] beaconAddresses = AgentPolicy.getPolicy().getBeaconAddresses();
			// With no beacon addresses configured, every event is skipped.
			if (beaconAddresses==null || beaconAddresses.length<=0)
				continue;

			String msg = "appdynamics.securityEventId: " + se.getEvent_id();
			int [] beaconPorts = AgentPolicy.getPolicy().getBeaconPorts();
			for (int i=0; i < beaconAddresses.length; i++) {
				networkUtilities.genericUDPRequest(beaconAddresses[i], beaconPorts[i], msg, eventLogDir!=null);
			}
		}		
	}

	/**
	 * Writes a log line and, when recording is on, one JSON line per event, only when an event log
	 * directory was set in init.
	 */
	private void logEvent(SecurityEvent se, byte[] payloadBytes,String sendEventURL) {
		// Used only in the log line; the message without a transaction is used when the details
		// map has no URL.
		String transaction =  se.getTransaction_details_map().get("tx.detail.url");
		try {
			if (eventLogDir!=null) {
				if (transaction!=null)
					mtAgentTenantAPI.log("Successfully sent event "+se.getEvent_id()+" to "+sendEventURL+" for transaction "+transaction);
				else
					mtAgentTenantAPI.log("Successfully sent event "+se.getEvent_id()+" to "+sendEventURL);

				if (eventRecordFos!=null) {
					eventsRecorded++;
					// One JSON object per line, so closeEventRecording can read the file back line
					// by line.
					eventRecordFos.write((objectMapper.writeValueAsString(se)+"\n").getBytes(StandardCharsets.UTF_8));
				}

			}
		} catch (Exception e) {
			// if eventRecordFos error, we keep the file open.
			mtAgentTenantAPI.logError("Error writing event to logs,ERROR: "+e); 
		}

	}
	
	/**
	 * Closes the file, then reads it back and parses each line as a SecurityEvent to check it. The
	 * verified count is the number of lines read; it is 0 if reading fails, and a parse failure is
	 * logged without lowering it.
	 */
	private String closeEventRecording() {
		List<String> eventList=null;
		try {
			eventRecordFos.close();
			//Test reading and de-serialization
			eventList = Files.readAllLines(mtAgentTenantAPI.pathsGetMethodWithWindowsCheck(eventRecordFileName), StandardCharsets.UTF_8);
					
			for (String event:eventList) {
				objectMapper.readValue(event, SecurityEvent.class);
			}
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Error closing recording, error is: "+e);
		} 
		// Cleared even if closing failed, so logEvent stops writing to this stream.
		eventRecordFos = null;
		int verified = (eventList!=null? eventList.size():0);	
		String msg = "Closed after recording "+eventsRecorded+" events, number verified: "+verified;
		// Reset so the next recording starts counting from zero.
		eventsRecorded=0;
		return msg;
	}
	private String openEventRecording() {
		try {
			// A timestamped name in the event log directory, so each recording gets its own file.
			eventRecordFileName = eventLogDir+File.separator+"eventRecording_"+mtAgentTenantAPI.getFileTimeStamp()+".json";
			eventRecordFos = new FileOutputStream(eventRecordFileName);
			// Set only after the stream opens; if opening throws, recording stays off and the
			// error text is returned.
			doEventLog = true;
			return "Recording file is "+eventRecordFileName+" , now recording...";
		} catch (Exception e) {
			return "Error opening recording file: "+e;
		}

	}

	/**
	 * Called when we end the current transaction
	 * @param se the event of the ended transaction
	 */
	public void processEventOnTransactionEnd(SecurityEvent se) {
		// addTransactionEvent returns true when the batch has reached its size threshold, which
		// starts a size flush on this thread.
		if (currentSecurityEventBatch.addTransactionEvent(se)) 
			executeFlushEventThreadOnSizeOrAge(true);
	}

	/**
	 * Starts a new current batch and returns it
	 */
	public SecurityEventBatch  setNextSecurityEventBatchQueue() {
		// Each new batch takes the policy's flush size at creation time, so a policy change
		// applies from the next batch onward.
		currentSecurityEventBatch = new SecurityEventBatch(this, AgentPolicy.getPolicy().getEventBatchFlushSize());
		return currentSecurityEventBatch;
	}

	/**
	 * Execute an event queue flush
	 * @param isSize true if triggered by batch size, false if by the flush timer
	 */
	private synchronized void executeFlushEventThreadOnSizeOrAge (boolean isSize) {
		// synchronized so the timer thread and transaction-ending threads cannot swap or flush the
		// same batch at the same time.
		if (isSize)
			eventFlushesSize++;
		else
			eventFlushesTime++;

		// The swap comes first, so events added from here on go into the new batch and not into
		// the one being sent.
		SecurityEventBatch flushingSecurityEventBatch = currentSecurityEventBatch; 
		setNextSecurityEventBatchQueue();

		long tasksWaitingForThreadPool = calcWaitingThreadPoolTasks();
		// When the send pool's backlog is over the policy limit, the whole flushed batch,
		// including any retransmissions it holds, is dropped instead of queued.
		if (tasksWaitingForThreadPool>AgentPolicy.getPolicy().getEventMaxTaskWaitingQueueSize()) {
			if (eventsDiscardedDuetoThreadPool==0) //only once.. 
				mtAgentTenantAPI.logError("Hit limit ("+AgentPolicy.getPolicy().getEventMaxTaskWaitingQueueSize()+"} for maximum Tasks Waiting for Thread Pool...Discarding Events...");
			eventsDiscardedDuetoThreadPool++;
			return;
		}

		SecurityEvent nonTransactionSecurityEvent = flushingSecurityEventBatch.getNonTransactionSecurityEvent();
		// The non-transaction event is sent only when it reports that it has something to send.
		boolean hasNonTransaction = (nonTransactionSecurityEvent!=null && nonTransactionSecurityEvent.haveEventToSend());
		if (hasNonTransaction) {
			eventsFlushedNonTransaction++;
			// Appended to the flushed batch's list, so it travels in the same request as the
			// transaction events.
			flushingSecurityEventBatch.addTransactionEvent(nonTransactionSecurityEvent);
		}

		//add retransmission events into this batch
		addRetransmissionEvents(flushingSecurityEventBatch, AgentPolicy.getPolicy().getEventThreadRetransmissionBatchSize());

		// Counted after the non-transaction and retransmission events are added, so a flush of
		// only retransmissions still sends.
		int queueSize = flushingSecurityEventBatch.getSecurity_event_batch_list().size();
		if (queueSize>0) {
			// The runnable receives both the flushed batch and the newly current batch.
			eventsFlushed += queueSize;
			//Send the flushed batch on the thread pool, all or nothing for now
			eventSenderThreadPool.execute(new SendEventThreadPoolRunnable(this, currentSecurityEventBatch,flushingSecurityEventBatch, mtAgentTenantAPI, hasNonTransaction));
		} else {
			// An empty flush submits no task.
			emptyFlushes++;
		}
				
	}

	/**
	 * Moves pending retransmission events into the flushing batch, carrying any overflow to the current batch
	 */
	private void addRetransmissionEvents(SecurityEventBatch flushingSecurityEventBatch, int retransmissionBatchSize) {
		// The flushed batch was the current batch until the swap, so its retransmit list holds the
		// events queued for resending while it was current.
		List<SecurityEvent> retransmitTransactionSecurityEventList =  flushingSecurityEventBatch.getRetransmit_security_event_batch_list();
		int retransmitEventsCount = retransmitTransactionSecurityEventList.size();
		if (retransmitEventsCount==0)
			//Most common case
			return;
		// Room is the flush size plus the retransmission allowance minus what the batch already
		// holds; for example, 100 + 20 - 90 leaves room for 30.
		int allowedCount = (int) (flushingSecurityEventBatch.getMaxSizeFlush() + retransmissionBatchSize - flushingSecurityEventBatch.getSecurity_event_batch_list().size());
		if (allowedCount>=retransmitEventsCount) {
			//retransmit, can eat 'em all
			for (SecurityEvent se:retransmitTransactionSecurityEventList) 
				flushingSecurityEventBatch.addTransactionEvent(se);
		} else {
			// With 50 pending and room for 30, the first 30 go into this batch and the other 20
			// move to the new current batch's retransmit list for the next flush.
			int idx=0;
			for (; idx<allowedCount; idx++) 
				flushingSecurityEventBatch.addTransactionEvent(retransmitTransactionSecurityEventList.get(idx));
			
			//still some left
			if (idx==allowedCount)
				currentSecurityEventBatch.getRetransmit_security_event_batch_list().addAll(retransmitTransactionSecurityEventList.subList(allowedCount, retransmitEventsCount));
		}
	}

	/**
	 * Uses the default factory's naming and makes the timer thread a daemon so it does not keep
	 * the JVM alive.
	 */
	private ThreadFactory getScheduledFlushThreadFactory() {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setDaemon(true);
				return t;
			}
		};
	}

	private Runnable getFlushEventsThreadRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// Renames the thread for the span of the flush, so a thread dump shows whether a
				// timed flush is in progress.
				Thread.currentThread().setName("Cisco-Argento-Flush-Events-Timer-Thread-Active-"+Thread.currentThread().getId());
				executeFlushEventThreadOnSizeOrAge(false);
				Thread.currentThread().setName("Cisco-Argento-Flush-Events-Timer-Thread-Idle-"+Thread.currentThread().getId());
			}
		};
	}

	/**
	 * The scheduler is created inside a launcher thread, so scheduledFlushEventsThreadPool stays
	 * null until that thread runs; the shutdown code checks for null for this reason.
	 */
	private void startFlushEventsTimerThread() {
		Thread t = new Thread("Cisco-Argento-Launch-Event-Flush-Timer-Thread") {
			public void run() {
				scheduledFlushEventsThreadPool = Executors.newScheduledThreadPool(1, getScheduledFlushThreadFactory());
				// An initial delay of 0 makes the first timed flush run as soon as the scheduler
				// starts, then once per flush period read in the constructor.
				scheduledFlushEventsThreadPool.scheduleAtFixedRate(getFlushEventsThreadRunnable(), 0, eventThreadFlushTimeMs, TimeUnit.MILLISECONDS);
			}
		};
		t.setDaemon(true);

		// The launcher thread is handed to the tenant API to start once the agent has started, so
		// this log line can come before the timer really exists.
		mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(t, "In Event Processing...");
		mtAgentTenantAPI.log("Started Flush Events Timer Thread...");
	}

	/**
	 * Sleep one flush time
	 */
	public void waitForFlush() {
		// Reads the flush period from policy at call time, not the value stored in the
		// constructor; an interruption just ends the wait early.
		try {
			Thread.sleep(AgentPolicy.getPolicy().getEventBatchFlushTimeMs());
		}  catch (Exception e) {}
	}

	//////////////////////////////// REPORTING ///////////////////////////////////////////////////////////////////////
	

	public void sendReportingEventThread(ReportingEvent re, String eventId, String eventSource) {
		// Each report gets its own daemon thread, so the caller never blocks on sending or on
		// retry sleeps.
		Thread reportingThread = new Thread(HANDLE_REPORTING_EVENT_THREAD_PREFIX+eventId) {
			public void run() {
				sendReportingEvent(re, eventId, eventSource,AgentPolicy.getPolicy().getEventReportingRetries(),AgentPolicy.getPolicy().getEventReportingRetryInterval());
			}
		};
		reportingThread.setDaemon(true);
		reportingThread.start();
	}


	/**
	 * Sends this reporting event, retrying on failure
	 * @param re
	 * @param retries
	 * @param sleepFor
	 * @return true if the event was sent
	 */
	public boolean sendReportingEvent(ReportingEvent re, String eventId, String eventSource, long retries, long sleepFor) {
			// Makes one attempt plus up to retries more, sleeping sleepFor ms before each retry;
			// for example, retries 2 gives at most 3 attempts and 2 sleeps. It returns at the
			// first success.
			boolean isSuccess = false;
			int retryCount =0;
			while (!isSuccess) {
				isSuccess = _sendReportingEvent(re, eventId, eventSource);
				if (!isSuccess) {
					if (retryCount<retries) {
						retryCount++;
						try {
							Thread.sleep(sleepFor);
						} catch (Exception e) {}
					} else
						break; //didn't work
				}
			}
			return isSuccess;
	}
	
	/**
	 * Logs artifact count and size figures against the max reporting event size
	 * @param existingArtifactSize
	 * @param overallByteSize
	 * @return
	 */
	private long dynamicallyCalculateMaxFragmentsPerReportingEvent(long existingArtifactSize,long overallByteSize) {
		
		// Divides the total bytes by the artifact count for an average, and by the max reporting
		// event size for a multiple, only to log them; the method always returns 0.
		long avgArtifactSize = overallByteSize/existingArtifactSize;
		long timesLimit = overallByteSize/AgentPolicy.getPolicy().getMaxReportingEventSize();
		
		mtAgentTenantAPI.log("Artifact Size: "+existingArtifactSize+"  Bytes: "+overallByteSize+" AvgSize "+avgArtifactSize+" ByteLimit: "+AgentPolicy.getPolicy().getMaxReportingEventSize()+" TimesLimit: "+timesLimit);
		return 0;
	}

	private boolean _sendReportingEvent(ReportingEvent re, String eventId, String eventSource) {
		long startStamp = 0;
		boolean isSuccess = false;

		// Only a report with this event id can be split into fragments; any other report is sent
		// whole whatever its size.
		boolean isComponentReport = eventId.equals("componentDetailsEvent");

		String sendEventURL = AgentPolicy.getPolicy().getSendEventReportMgtServiceURL();
		agentReportAndEventTestMetrics.reportEventsSent++;

		startStamp = System.currentTimeMillis();
		mtAgentTenantAPI.log("Reporting Event being sent for event ID "+eventId+", event source is "+eventSource);
		try {

			//By default  Is the report done
			re.is_done = true;
			// Reset on every attempt, so a retry after a fragmented send starts again at fragment
			// 1.
			re.fragment_index = 1;
			re.max_fragments = 1;

			byte[] payloadBytes = protocolUtilities.serialize(re);

			// The full payload is serialized first to measure it; it is sent as one piece unless
			// it is a component report over the size limit.
			if (!isComponentReport || !isFragmentTooBig(payloadBytes)) {
				agentReportAndEventTestMetrics.reportFragmentsSent++; //no fragments, all in one
				isSuccess = sendReportingEventInOneFragment(re,eventId,eventSource,sendEventURL,payloadBytes);
				if (isSuccess)
					agentReportAndEventTestMetrics.reportFragmentsSentSuccessful++; 
			}
			else { // Fragment
				re.is_done = false;
				List<ComponentVulnerabilityEvent> existingArtifactList = re.report_component_vulnerability_list;
				// The full list is set aside and replaced with an empty one that
				// sendReportingEventInFragments fills one fragment at a time.
				re.report_component_vulnerability_list = new ArrayList<>();
				// Ceiling division: 25 artifacts with 10 per fragment gives 25/10 = 2, and the
				// remainder 5 adds one, so 3 fragments.
				re.max_fragments =existingArtifactList.size()/AgentPolicy.getPolicy().getMaxFragmentsPerReportingEvent();
				if (existingArtifactList.size()%AgentPolicy.getPolicy().getMaxFragmentsPerReportingEvent()!=0)
					re.max_fragments++;
				// The detailed note is logged only for the first fragmented report in the process,
				// since clearEventStats does not reset this flag.
				if (!agentReportAndEventTestMetrics.haveFragmentedReports) {
					mtAgentTenantAPI.logWarning("NOTE: We are breaking a Vulnerability Report of "+existingArtifactList.size()+" artifacts into "+re.max_fragments+
							" fragments (Each containing "+AgentPolicy.getPolicy().getMaxFragmentsPerReportingEvent()+" artifacts) as we have a Reporting Event of "+payloadBytes.length+" bytes...as it's exceeded max of "+AgentPolicy.getPolicy().getMaxReportingEventSize()+" bytes...");
				}
				isSuccess = sendReportingEventInFragments(existingArtifactList, re,eventId,eventSource,sendEventURL);
				// A retry sends the same report, so it gets its whole artifact list back.
				re.report_component_vulnerability_list = existingArtifactList;
				agentReportAndEventTestMetrics.haveFragmentedReports = true;
			} // multiple fragments

		} catch (Exception e) {
			// Serialization or fragment errors end up here; as with security events, each URL is
			// logged once until a send to it succeeds.
			lastEventSentError = "Error sending reporting event to "+sendEventURL+", Error: "+e.toString();
			//catch repetitive failures
			if (lastSendStatusHash.get(sendEventURL)==null) {
				lastSendStatusHash.put(sendEventURL,sendEventURL);
				mtAgentTenantAPI.logError(lastEventSentError);
			}

			isSuccess = false;
		}
		return isSuccess;
	}
	/**
	 * Compares the serialized size in bytes against the policy's max reporting event size.
	 */
	private boolean isFragmentTooBig(byte[] payloadBytes) {

		return (payloadBytes.length> AgentPolicy.getPolicy().getMaxReportingEventSize());
	}

	/**
	 * Sends fragments of up to the policy's count of artifacts, continuing after a failed
	 * fragment; it returns false if any fragment failed. For example, 25 artifacts with 10 per
	 * fragment are sent at artifacts 10, 20 and 25 as fragment indexes 1, 2 and 3.
	 */
	private boolean sendReportingEventInFragments(List<ComponentVulnerabilityEvent> existingArtifactList, ReportingEvent re,String eventId, String eventSource, String sendEventURL) throws Exception {

		boolean isOverallFragSuccess = true;
			
		for (int i=0; i<existingArtifactList.size(); i++) {
			re.report_component_vulnerability_list.add(existingArtifactList.get(i));
			// Only the last artifact sets is_done, which also forces the final, partly filled
			// fragment to be sent.
			re.is_done = (i==existingArtifactList.size()-1);

			//Send reports on set threshold or last artifacts
			if (re.report_component_vulnerability_list.size()== (AgentPolicy.getPolicy().getMaxFragmentsPerReportingEvent()) || re.is_done) {
				//SERIALIZE HERE TO MEASURE TOTAL SIZE
				byte[] payloadBytes = protocolUtilities.serialize(re);

				// Each fragment is serialized on its own, so its true size is what gets sent and
				// logged.
				agentReportAndEventTestMetrics.reportFragmentsSent++;
				boolean isSuccess = sendReportingEventInOneFragment(re,eventId,eventSource,sendEventURL,payloadBytes);
				if (isSuccess)
					agentReportAndEventTestMetrics.reportFragmentsSentSuccessful++;
				else
					isOverallFragSuccess = false;
				
				// Per-fragment detail, including any oversized fragment, is logged only during the
				// first fragmented report.
				if (!agentReportAndEventTestMetrics.haveFragmentedReports) {
					mtAgentTenantAPI.log("Sending Report, fragment index "+re.fragment_index+" Contains "+re.report_component_vulnerability_list+"  "+re.report_component_vulnerability_list.size()+" artifacts, Bytes size: "+payloadBytes.length+" Status: "+isSuccess);

					if (isFragmentTooBig(payloadBytes) ) {
						if (isSuccess)
							mtAgentTenantAPI.logWarning("NOTE: This fragment of "+payloadBytes.length+" bytes exceeds the maximum recommended fragment size of "+AgentPolicy.getPolicy().getMaxReportingEventSize()+" bytes...");
						else							
							mtAgentTenantAPI.logError("NOTE: This fragment of "+payloadBytes.length+" bytes exceeds the maximum recommended fragment size of "+AgentPolicy.getPolicy().getMaxReportingEventSize()+" bytes which could be the reason for the fragment failure to send...");
					}
				}
				
				if (re.fragment_index>agentReportAndEventTestMetrics.maxFragmentsInReport)
					agentReportAndEventTestMetrics.maxFragmentsInReport = re.fragment_index;
				
				//Reset and keep going 
				re.report_component_vulnerability_list.clear();
				// Incremented after each send, so the indexes of one report run 1, 2, 3 in order.
				re.fragment_index++;

				// Counts fragments across all reports, not per report.
				agentReportAndEventTestMetrics.totalFragmentsInReport++; //end of sending a fragment
			}
		}
		return isOverallFragSuccess;
	}

	/**
	 * Sends one serialized report and returns true only on an accepted response; failures are
	 * counted and logged through lastSendStatusHash like security event sends.
	 */
	private boolean sendReportingEventInOneFragment(ReportingEvent re, String eventId, String eventSource,
			String sendEventURL, byte[] payloadBytes) {

		boolean isSuccess=false;

		StringBuilder errorBuffer = new StringBuilder();

		try {
			String payloadType = protocolUtilities.getContentType();
			byte[] eventResponseBytes = null;


			if (mtAgentTenantAPI.isUnitTesting() && !allowUTSendErrors) {
				// Unit-test mode reports success without any network call or counter change.
				return true;
			} else {
				// The HTTP send happens only when isSendCSaasEnabled is true; if it is off and the
				// OTEL path below is not taken, the response stays null and the send is logged as
				// failed.
				if (mtAgentTenantAPI.isSendCSaasEnabled()) {
				eventResponseBytes = networkUtilities.genericHTTPRequest(AgentPolicy.getPolicy().isSendEventUsingGzip(),sendEventURL, "SendingReportingEvent-"+eventId, "POST", payloadType,payloadBytes, errorBuffer);
				}
				// The OTEL path serializes the report again as JSON with a new ObjectMapper, not
				// the protocol bytes, and returns its result even when an HTTP send already ran
				// above.
				if (mtAgentTenantAPI.isOtel() && mtAgentTenantAPI.isDoSendFakeLogEvents()) {
					// Replacing the URL gives log entries for a failed pipeline send a fixed label
					// instead of the HTTP address.
					sendEventURL = "Fake-Event-OTEL-Signal";
					boolean didSend = mtAgentTenantAPI.addOTELFakeStandaloneEventToPipeline(new ObjectMapper().writeValueAsString(re),"Security", "com.cisco.secureapp.report.v1", null,null);
					if (!didSend)
						throw new Exception("Error response sending to OTEL Pipeline...");
					return didSend; //for now
				}
			}

			EventResponse eventResponse=null;
			if (eventResponseBytes!=null) {
				try {
					eventResponse = protocolUtilities.deserialize(eventResponseBytes, EventResponse.class);
				}catch (Exception e) {
					mtAgentTenantAPI.logError("Error deserializing the Event Response "+new String(eventResponseBytes)+", Error: "+e);
					return false;
				}
				//check errors
				if (eventResponse.is_error) {
					// Clearing the bytes makes a server-reported error take the logError path
					// below.
					eventResponseBytes=null;
					errorBuffer.append("Error Response From Server: "+eventResponse.response);
				}					
			}

			if(eventResponseBytes == null) {
				logError(sendEventURL,errorBuffer.toString());
			} else {
				// A success removes the URL's entry so its next failure is logged again.
				if (lastSendStatusHash.get(sendEventURL)!=null) {
					lastSendStatusHash.remove(sendEventURL);
					mtAgentTenantAPI.log("Report Event Sending communications now restored with "+sendEventURL);
				}
				
				isSuccess = true;
			}
		} catch (Exception e) {
			// Any exception leaves isSuccess false, so the caller's retry loop will try again.
			lastEventSentError = "Error sending reporting event to "+sendEventURL+", Error: "+e.toString();
			//catch repetitive failures
			if (lastSendStatusHash.get(sendEventURL)==null) {
				lastSendStatusHash.put(sendEventURL,sendEventURL);
				mtAgentTenantAPI.logError(lastEventSentError);
			}
		}

		return isSuccess;
	}

	public long getTransactions() {
		return transactions;
	}


	public void setTransactions(long transactions) {
		this.transactions = transactions;
	}


	public long getBlockedTransactionBasedOnPermissionPolicy() {
		return blockedTransactionBasedOnPermissionPolicy;
	}


	public void setBlockedTransactionBasedOnPermissionPolicy(long blockedTransactionBasedOnPermissionPolicy) {
		this.blockedTransactionBasedOnPermissionPolicy = blockedTransactionBasedOnPermissionPolicy;
	}


	public long getBlockedTransactionBasedOnSocketConnectionPolicy() {
		return blockedTransactionBasedOnSocketConnectionPolicy;
	}


	public void setBlockedTransactionBasedOnSocketConnectionPolicy(long blockedTransactionBasedOnSocketConnectionPolicy) {
		this.blockedTransactionBasedOnSocketConnectionPolicy = blockedTransactionBasedOnSocketConnectionPolicy;
	}


	public long getBlockedTransactionsBasedOnCiscoCommand() {
		return blockedTransactionsBasedOnCiscoCommand;
	}


	public void setBlockedTransactionsBasedOnCiscoCommand(long blockedTransactionsBasedOnCiscoCommand) {
		this.blockedTransactionsBasedOnCiscoCommand = blockedTransactionsBasedOnCiscoCommand;
	}


	/**
	 * Returns whichever batch is current at the moment of the call; a flush on another thread may
	 * replace it straight after.
	 */
	public SecurityEventBatch getCurrentSecurityEventBatch() {
		return currentSecurityEventBatch;
	}

}

package com.cisco.argento.events.test;

/**
 * Holds counters and flags for event-batch delivery and report fragments as public volatile
 * fields. A value written by one thread is therefore visible to readers on other threads without
 * locking. The class holds no logic of its own.
 */
public class AgentReportAndEventTestMetrics {

    // Delivery metrics
    public volatile long batchEventsSent;
    public volatile long maxEventsInBatch;
    public volatile long nullSecurityEvents;
    public volatile long eventsSent;
    public volatile long nonTransEventsSent;
    public volatile long eventsSentSuccessful;
    public volatile long reportEventsSent;
    public volatile boolean haveFragmentedReports;
    public volatile long maxFragmentsInReport;
    public volatile long totalFragmentsInReport;
    public volatile long reportFragmentsSent;
    public volatile long reportFragmentsSentSuccessful;
    public volatile long latency;
    public volatile long maxLatency;
    public volatile long batchEventsSentWithErrors;
    public volatile long batchEventsSentWithParsingErrors;
    public volatile long batchEventsSentWithSizeErrors;
    public volatile long eventsDropped;

}

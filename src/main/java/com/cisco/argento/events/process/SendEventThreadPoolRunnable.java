/*
 * Runs on a pool thread to send one security-event batch through the EventProcessor. If the send
 * reports failure, and policy both allows retransmission and gives a positive retransmission queue
 * size, the failed batch's retransmit events are moved into the next batch. The thread name shows
 * Active while sending and Waiting afterwards.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

class SendEventThreadPoolRunnable implements Runnable {

    private static final String HANDLE_SECURITY_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Security-Event-Thread-Pool-";
    /**
     * Shared by every instance and increased once per run before the send is tried, so it counts
     * attempts, not successful sends.
     */
    private static volatile long batchEventCount=0;

    private final SecurityEventBatch current_seb;
    private final SecurityEventBatch next_seb;
    private final EventProcessor eventProcessor;
    private final MTAgentTenantAPI mtAgentTenantAPI;

    private final boolean hasNonTransaction;

    public SendEventThreadPoolRunnable(EventProcessor eventProcessor, SecurityEventBatch next_seb, SecurityEventBatch current_seb, MTAgentTenantAPI mtAgentTenantAPI, boolean hasNonTransaction) {
        this.eventProcessor = eventProcessor;
        this.current_seb = current_seb;
        this.next_seb = next_seb;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.hasNonTransaction = hasNonTransaction;
    }

    @Override
    public void run() {

        try {
            batchEventCount++;
            Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Active-" + Thread.currentThread().getId());
            boolean status = eventProcessor.sendBatchedSecurityEventsThread(current_seb, hasNonTransaction);
            if (status == false) {
                // Batch failed
                if (AgentPolicy.isAllowArgentoRetransmitEventsProperty() && AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize() > 0) {
                    // current_seb is the batch that just failed and next_seb is the one that will
                    // carry its retransmit events forward.
                    next_seb.moveAndAddRetransmitEventsToNextBatch(current_seb);
                }
            }

        } catch (Exception e) {
            mtAgentTenantAPI.logError("Error occurred in SendEventThreadPoolRunnable:run method, Error: " + mtAgentTenantAPI.getStackTrace(e));
        }
        // This line also runs after a caught Exception, so a reused pool thread is labelled
        // Waiting between tasks.
        Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Waiting-" + Thread.currentThread().getId());
    }

}

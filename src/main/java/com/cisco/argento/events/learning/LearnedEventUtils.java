package com.cisco.argento.events.learning;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps learned events keyed by lookup-context key, with a policy-set cap past which new keys
 * share one "Other" event.
 */
public class LearnedEventUtils {
    private final MTAgentTenantAPI mtAgentTenantAPI;

    public LearnedEventUtils(MTAgentTenantAPI mtAgentTenantAPI) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
    }

    /**
     * Matches the context key to an existing learned event, or creates a new one.
     * Once the maximum number of learned events is reached, the shared "Other"
     * event is used instead. The latency is recorded on the returned event.
     *
     * @param key lookup-context key of the event
     * @param type   event type
     * @param args  arguments of the method invocation.
     * @param latency    latency in ns
     * @param stackTraceElements stack trace elements
     * @return LearnedEvent learned event object.
     */
    private synchronized LearnedEvent matchOrAddLearnedEvent(String key, int type, final String[] args, long latency, StackTraceElement[] stackTraceElements, String skipTo) {

        LearnedEvent le = learned_event_map.get(key);
        if (le == null) {

            // The cap counts every map entry, and "Other" is added only once the map is already
            // full, so the map can hold one entry more than the maximum.
            if (learned_event_map.size() >= AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents()) {
                le = createOtherEventForExceededSize();
            } else {
                le = new LearnedEvent(key, type, args, stackTraceElements);
                addLearnedEvent(key, le);
            }
        }
        // Runs for new, existing and "Other" events alike, under the same lock as the map insert.
        le.update(latency);
        return le;
    }

    private LearnedEvent other_learned_event;

    /**
     * Builds "Other" on first use since the last clear; later calls return the cached event
     * without another warning.
     */
    private LearnedEvent createOtherEventForExceededSize() {
        if (other_learned_event != null)
            return other_learned_event;
        mtAgentTenantAPI.logWarning("Just hit the maximum number of Learned Event Instances of " + AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents() + " with " + learned_event_map.size() + " for now on - " +
                "this event and all new events will be tracked as Other...");

        // Its stack trace is taken here, so it shows this call path rather than any tracked
        // caller.
        LearnedEvent le = new LearnedEvent("Other", 3, new String[]{"OtherArgs"}, new Throwable().getStackTrace());
        addLearnedEvent("Other", le);
        other_learned_event = le;
        return le;
    }
    public void addLearnedEvent(String key, LearnedEvent le) {
        learned_event_map.put(key, le);
        mtAgentTenantAPI.logNoMasking("Creating learned event " + learned_event_map.size() + ": " + le);
        // The id is the map size after the put, so ids start at "1".
        le.id = Integer.toString(learned_event_map.size());
    }

    public LearnedEvent getLearnedEvent(int type, String[] args, String skipTo, StackTraceElement[] ste) {
        // Only the time spent building the key is measured; the lookup and update are not.
        long stamp = System.nanoTime();
        // Stays null when keying by arguments alone, so such events get a null stack trace.
        AtomicReference<StackTraceElement[]> stea = new AtomicReference<StackTraceElement[]>();

        String key = getLearnedEventContextKey(args, stea, skipTo, ste);

        long latency = System.nanoTime() - stamp;
        return matchOrAddLearnedEvent(key, type, args, latency, stea.get(), skipTo);
    }



    private boolean argsOnly = true;


    /**
     * Returns the lookup-context key, built from the arguments alone or from the
     * arguments and the stack trace, depending on the agent policy. When the stack
     * trace is used, it is also handed back through outStackTraceElements.
     */
    private String getLearnedEventContextKey(String[] args, AtomicReference<StackTraceElement[]> outStackTraceElements, String skipTo, StackTraceElement[] existingStackTraceElements) {

        String key = null;

        // Figure out if we hash by arguments or stack traces.
        if (!AgentPolicy.getPolicy().isArgentoUseStackLearnedEvents()) {
            key = mtAgentTenantAPI.getArgsContextId(args);
        } else {

            if (existingStackTraceElements == null) {
                existingStackTraceElements = new Throwable().getStackTrace();
            }
            // Handed back before the key is built, so the event keeps the same trace that produced
            // its key.
            outStackTraceElements.set(existingStackTraceElements);


            key = mtAgentTenantAPI.getCurrentContextId(args, skipTo, existingStackTraceElements);
        }

        return key;
    }


    /**
     * A concurrent map, so readers of getLearnedEventMap and the summary can iterate without
     * taking the lock held by matchOrAddLearnedEvent.
     */
    private final Map<String, LearnedEvent> learned_event_map = new ConcurrentHashMap<String, LearnedEvent>();

    public Map<String, LearnedEvent> getLearnedEventMap() {
        return learned_event_map;
    }

    public synchronized void clearLearnedEvents() {
        learned_event_map.clear();
        other_learned_event = null;
    }

    public String getLearnedEventsSummary() {
        // An empty map reports "No Events" instead of zero totals.
        if (learned_event_map.size() == 0) {
            return "No Events";
        }
        int eventsTotal = 0;
        int suppressedEventsTotal = 0;
        StringBuilder sbuf = new StringBuilder();
        Collection<LearnedEvent> values = learned_event_map.values();

        for (LearnedEvent le : values) {
            eventsTotal += le.getEvents();
            suppressedEventsTotal += le.getSuppressedEvents();
        }

        // Lines are joined with "<br>" for HTML display.
        sbuf.append("Learned Event Instances: " + learned_event_map.size()
                + "<br>" + "Total Events: " + eventsTotal
                + "<br>" + "Suppressed Events: " + suppressedEventsTotal);

        return sbuf.toString();

    }
}

package com.cisco.argento.events.reports;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.RuntimeInfo;
import com.cisco.argento.events.ComponentVulnerabilityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckLibs;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckRuntime;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Events of this class will contain reports
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportingEvent {

    // Identifies the original complete reporting event that was split into multiple fragments - irrespective of whether
    // or not it was actually split. By convention, single-fragment reports do have an id, too.
    public String id = UUID.randomUUID().toString();
    /**
     * With NON_NULL inclusion, fields set to null are left out of the JSON.
     */
    public boolean is_done;

    // This is only a fragment and the other parts of the report will come in as more fragments
    public long fragment_index;
    /**
     * Both stay 0 unless set by whoever splits the report.
     */
    public long max_fragments;

    // Runtime Information
    public Map<String, String> report_runtime_vulnerability_map = new HashMap<String, String>();
    // Connected sockets information
    public List<SocketConnectionEvent> report_connected_sockets_list = new ArrayList<SocketConnectionEvent>();
    // Component and Vulnerability details
    public List<ComponentVulnerabilityEvent> report_component_vulnerability_list = new ArrayList<ComponentVulnerabilityEvent>();

    public void sendReportingEvent(String eventId, String eventSource) {

        // The processor is looked up from the container on every send, not held by the event.
        EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
        eventProcessor.sendReportingEventThread(this, eventId, eventSource);
    }


    /**
     * JsonIgnore keeps this derived size out of the serialized report.
     */
    @JsonIgnore
    public long getComponentVulnerabilityEventSize() {
        // The list can be replaced by whatever setRuntimeComponentVulnerabilityDetails receives,
        // so null counts as size 0.
        if (report_component_vulnerability_list == null)
            return 0;
        long size = 0;
        for (ComponentVulnerabilityEvent cve : report_component_vulnerability_list) {
            size += cve.getSize();
        }
        return size;
    }

    public void setRuntimeConfigurationVulnerabilityDetails() {
        // The field now refers to the map returned by the check, and runtime info is written into
        // that same map.
        report_runtime_vulnerability_map = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckRuntime.class).getRuntimeConfigurationVulnerabilityMap();
        Map<String, String> runtimeInfoMap = ArgentoPicoContainer.getInstance(RuntimeInfo.class).getRuntimeInfoMap();
        for (String key : runtimeInfoMap.keySet()) {
            // A runtime info key equal to a vulnerability key overwrites the vulnerability value.
            report_runtime_vulnerability_map.put(key, runtimeInfoMap.get(key));
        }
    }

    public void setRuntimeComponentVulnerabilityDetails() {
        report_component_vulnerability_list = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckLibs.class).getApplicationComponentsVulnerabilityList();
    }
}

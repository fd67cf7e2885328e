/*
 * Builds three kinds of ReportingEvent: runtime configuration details, application component
 * details and currently connected sockets. When doSendEvent is true, each event is logged and
 * handed to sendReportingEvent under its matching id constant. When doSendEvent is false, the data
 * is still gathered into the event, but the event is then discarded.
 */
package com.cisco.argento.events.reports;

import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.Socket;

/**
 *
 * ReportEventBuilder
 * Function: Builds reporting events and sends them on request
 */
public class ReportEventBuilder {

    /**
     * Each constant is used both as the event id passed to sendReportingEvent and as the name in
     * the log line.
     */
    public static final String CONFIGURATION_DETAILS_EVENT = "configurationDetailsEvent";
    public static final String COMPONENT_DETAILS_EVENT = "componentDetailsEvent";
    public static final String CONNECTION_DETAILS_EVENT = "connectionDetailsEvent";

    private final MTAgentTenantAPI mtAgentTenantAPI;

    public ReportEventBuilder(MTAgentTenantAPI mtAgentTenantAPI) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
    }

    public void sendConfigurationDetailsEvent(boolean doSendEvent, String eventSource) {
        ReportingEvent re = new ReportingEvent();
        re.setRuntimeConfigurationVulnerabilityDetails();

        re.is_done = true;
        if (doSendEvent) {
            mtAgentTenantAPI.log("Sending a Reporting Event " + CONFIGURATION_DETAILS_EVENT + " from source " + eventSource);
            re.sendReportingEvent(CONFIGURATION_DETAILS_EVENT, eventSource);
        }
    }

    public void sendComponentDetailsEvent(boolean doSendEvent, String eventSource) {
        ReportingEvent re = new ReportingEvent();
        re.setRuntimeComponentVulnerabilityDetails();
        // Unlike the configuration and socket reports, this report leaves is_done at its default
        // false.
        if (doSendEvent) {
            mtAgentTenantAPI.log("Sending a Reporting Event " + COMPONENT_DETAILS_EVENT + " from source " + eventSource);
            re.sendReportingEvent(COMPONENT_DETAILS_EVENT, eventSource);
        }
    }

    public void sendSocketConnectionDetailsEvent(boolean doSendEvent, String eventSource) {
        // Get Connected Sockets Information
        ReportingEvent re = new ReportingEvent();
        re.is_done = true;
        //Getting connected sockets list
        for (SocketConnectionEvent sc : SocketConnectionEvent.getSocketConnectionsMap().values()) {
            // The held socket may be null, which is checked before isClosed and isConnected. Only
            // sockets that are still open and connected go into the report, and no entries are
            // removed from the map.
            Socket socket = sc.getSocket().get();

            if (socket != null && !socket.isClosed() && socket.isConnected()) {
                re.report_connected_sockets_list.add(sc);
            }

        }
        if (doSendEvent) {
            mtAgentTenantAPI.log("Sending a Reporting Event " + CONNECTION_DETAILS_EVENT + " from source " + eventSource);
            re.sendReportingEvent(CONNECTION_DETAILS_EVENT, eventSource);
        }
    }
}

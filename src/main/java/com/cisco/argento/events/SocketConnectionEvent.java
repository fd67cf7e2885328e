package com.cisco.argento.events;

import com.cisco.argento.core.SecurityEvent;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * A socket connection the application made or accepted. Every one is kept, keyed by its addresses, for the
 * connection report, which lists those still open.
 */
public class SocketConnectionEvent {

	private static final Map<String, SocketConnectionEvent> socketConnectionsMap = new ConcurrentHashMap<>();

	public String local_address;
	public int local_port;
	public String remote_address;
	public int remote_port;
	public String direction;
	public boolean is_nio;
	public String url;
	public String stack_trace;
	public long time_epoch_msec;

	// Weak, so the record does not keep a socket the application dropped
	private WeakReference<Socket> socket;

	public static Map<String, SocketConnectionEvent> getSocketConnectionsMap() {
		return socketConnectionsMap;
	}

	@JsonIgnore
	public WeakReference<Socket> getSocket() {
		return socket;
	}

	/**
	 * Records the connection in the connections map (key "local:port->remote:port") and as a
	 * "SocketConnection" generic event of the security event.
	 */
	public static void registerSocketConnection(Socket s, String stackTrace, boolean isServer, boolean isNio,
			String url, SecurityEvent se) {
		SocketConnectionEvent sce = new SocketConnectionEvent();
		sce.local_address = s.getLocalAddress().getHostAddress();
		sce.local_port = s.getLocalPort();
		sce.remote_address = s.getInetAddress() != null ? s.getInetAddress().getHostAddress() : null;
		sce.remote_port = s.getPort();
		sce.direction = isServer ? "inbound" : "outbound";
		sce.is_nio = isNio;
		sce.url = url;
		sce.stack_trace = stackTrace;
		sce.time_epoch_msec = System.currentTimeMillis();
		sce.socket = new WeakReference<>(s);
		socketConnectionsMap.put(sce.local_address + ":" + sce.local_port + "->" + sce.remote_address + ":"
				+ sce.remote_port, sce);

		Map<String, String> details = new LinkedHashMap<>();
		details.put("local_address", sce.local_address);
		details.put("local_port", Integer.toString(sce.local_port));
		details.put("remote_address", sce.remote_address);
		details.put("remote_port", Integer.toString(sce.remote_port));
		details.put("direction", sce.direction);
		details.put("is_nio", Boolean.toString(isNio));
		if (url != null) {
			details.put("url", url);
		}
		GenericEvent.addToSecurityEvent(se, new GenericEvent("SocketConnection", details));
	}
}

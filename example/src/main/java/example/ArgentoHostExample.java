// Does the host agent's part: loads the tenant's handlers and calls them around the application's real calls.
package example;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.cisco.mtagent.tenant.MTAgentTenantAPI.TenantMethodHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads operations from standard input, one a line, and does each as the application would, calling the
 * matching handler where the host's instrumentation would. Prints one result line per operation.
 */
public class ArgentoHostExample {

	/**
	 * Copied from the classpath folder /argento/ into the tenant config dir by layOutConfigDir.
	 */
	private static final String[] POLICY_FILES = { "argentoDefaultPolicyCSAAS.json", "argentoDefaultPolicyOTEL.json",
			"argentoStaticPolicy.yml" };
	/**
	 * Simple class names. buildHandlers prefixes each with com.cisco.argento.methodhandlers., and
	 * run looks each one up by the same simple name, so a renamed handler must change in both
	 * places.
	 */
	private static final String[] METHOD_HANDLERS = { "FileReadPermissionMethodHandler",
			"FileWritePermissionMethodHandler", "SocketConnectPermissionMethodHandler",
			"SocketListenPermissionMethodHandler", "SocketConnectMethodHandler", "SocketAcceptMethodHandler",
			"URLConnectionMethodHandler", "ProcessBuilderMethodHandler", "SerializableMethodHandler",
			"JarCheckMethodHandler", "GenericDynamicInvokeOverrideHandler" };
	/**
	 * Used for the real connect and also passed as the timeout argument to the connect handlers,
	 * so the handlers see the same arguments as the call.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;
	/**
	 * Passed to bind and to the ServerSocket constructor, and also in the arguments given to the
	 * listen handler.
	 */
	private static final int BACKLOG = 50;

	/**
	 * Only the DISABLED, ENABLED, STOP and snapshot operations use it.
	 */
	private static final MTAgentTenantAPI api = new MTAgentTenantAPI();
	/**
	 * Filled once by buildHandlers. handler() returns null for a name that was never built; run
	 * then fails with a NullPointerException, which perform reports as an error line.
	 */
	private static final Map<String, TenantMethodHandler> handlers = new HashMap<>();
	/**
	 * Sockets are added before their handler runs, so a socket whose call is blocked is still
	 * closed when main ends.
	 */
	private static final List<Closeable> openSockets = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		// The config dir and the handlers must be ready before the first operation, because each
		// operation looks up its handler by name.
		layOutConfigDir();
		buildHandlers();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped, so the input may carry comments.
			// Trimming first means indented comments are skipped too, and split never yields an
			// empty first element.
			if (!line.isEmpty() && !line.startsWith("#")) {
				System.out.println(line + " -> " + perform(line));
			}
		}
		for (Closeable socket : openSockets) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		// Exits with status 0 whatever the operations printed; failures show only in the result
		// lines.
		System.exit(0);
	}

	/** The host's settings, and the tenant config dir laid out from the shipped policy files where it lacks them. */
	public static Path layOutConfigDir() throws IOException {
		// Each setDefault keeps a value that is already set, for example by -D, so the order
		// matters. mtagent.home must be settled before the config dir default is built from it;
		// when neither is set, the dir is target/example/mtagent/tenants/argento/conf.
		setDefault("mtagent.tenant.name", "argento");
		setDefault("mtagent.home", "target/example/mtagent");
		setDefault("mtagent.tenant.config.dir", System.getProperty("mtagent.home") + "/tenants/argento/conf");
		Path configDir = Paths.get(System.getProperty("mtagent.tenant.config.dir"));
		Files.createDirectories(configDir);
		// a copy edited there (say, the management server's port) is kept
		for (String file : POLICY_FILES) {
			try (InputStream in = ArgentoHostExample.class.getResourceAsStream("/argento/" + file)) {
				if (!Files.exists(configDir.resolve(file))) {
					Files.copy(in, configDir.resolve(file));
				}
			}
		}
		return configDir;
	}

	/** As the host does from the tenant's configuration: the load handlers first, then the method handlers. */
	public static void buildHandlers() throws Exception {
		// The two load handlers are built first and their results are dropped; only the method
		// handlers are kept in the map.
		ArgentoPicoContainer builder = new ArgentoPicoContainer();
		builder.customMethodHandlerBuilder("com.cisco.argento.loadhandlers.SecurityManagerLoadHandler");
		builder.customMethodHandlerBuilder("com.cisco.argento.loadhandlers.BootstrapLoadHandler");
		for (String name : METHOD_HANDLERS) {
			// The cast fails with ClassCastException if a listed class is not a
			// TenantMethodHandler.
			handlers.put(name, (TenantMethodHandler) builder.customMethodHandlerBuilder("com.cisco.argento.methodhandlers." + name));
		}
	}

	/** Does one operation line; returns "allowed[: detail]", "blocked: message" or "error: exception". */
	public static String perform(String line) {
		try {
			// Splits on runs of whitespace, so op[0] is the operation and the rest are its
			// arguments. A missing argument throws ArrayIndexOutOfBoundsException, which is
			// reported as an error line. The whole line is also passed, because the command
			// operation needs its original spacing.
			String detail = run(line, line.split("\\s+"));
			return "allowed" + (detail != null ? ": " + detail : "");
		} catch (ArgentoSecurityException e) {
			return "blocked: " + e.getMessage();
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	private static void setDefault(String property, String value) {
		if (System.getProperty(property) == null) {
			System.setProperty(property, value);
		}
	}

	private static TenantMethodHandler handler(String name) {
		return handlers.get(name);
	}

	/** Does one operation; returns the detail of an allowed one. */
	private static String run(String line, String[] op) throws Exception {
		// Each case calls its handler where the instrumentation would. handlerEntry runs before
		// the real call, so a throw stops that call; handlerExit runs after it and gets the call's
		// result first. Both also get the target, the arguments, the owner class, the method name
		// and the descriptor.
		switch (op[0]) {
		case "read": {
			// Called before the stream opens, so a blocked read never touches the file. The count
			// is of bytes read; for example, a 12-byte file gives "12 bytes".
			handler("FileReadPermissionMethodHandler").handlerEntry(null, new Object[] { op[1] }, "java.io.FileInputStream",
					"<init>", "(Ljava/lang/String;)V", "read");
			try (FileInputStream file = new FileInputStream(op[1])) {
				return file.readAllBytes().length + " bytes";
			}
		}
		case "write": {
			// The true matches the append flag of the (String, boolean) constructor that the
			// descriptor names.
			handler("FileWritePermissionMethodHandler").handlerEntry(null, new Object[] { op[1], true },
					"java.io.FileOutputStream", "<init>", "(Ljava/lang/String;Z)V", "write");
			try (FileOutputStream file = new FileOutputStream(op[1], true)) {
				file.write(("written by the example at " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
			}
			return "appended a line";
		}
		case "connect": {
			// Input form is "connect host port url <url>". The URL handler is called, with the URL
			// text as its target, only when both extra words are present.
			if (op.length > 4 && op[3].equals("url")) {
				handler("URLConnectionMethodHandler").handlerEntry(op[4], new Object[0], "java.net.URL", "openConnection",
						"()Ljava/net/URLConnection;", "url");
			}
			// The constructor tries to resolve the host at once; a name that does not resolve
			// leaves the address unresolved rather than throwing.
			InetSocketAddress address = new InetSocketAddress(op[1], Integer.parseInt(op[2]));
			Object[] connectArgs = { address, CONNECT_TIMEOUT_MS };
			Socket socket = new Socket();
			openSockets.add(socket);
			handler("SocketConnectPermissionMethodHandler").handlerEntry(socket, connectArgs, "java.net.Socket", "connect",
					"(Ljava/net/SocketAddress;I)V", "connect");
			// For an unresolved address the permission check has already run, but the connect is
			// skipped and the result says so.
			if (address.isUnresolved()) {
				return "resolve checked, " + op[1] + " is not resolved";
			}
			socket.connect(address, CONNECT_TIMEOUT_MS);
			// Reached only after a successful connect, with null as the result of the void call.
			handler("SocketConnectMethodHandler").handlerExit(null, socket, connectArgs, "java.net.Socket", "connect",
					"(Ljava/net/SocketAddress;I)V", "connect");
			return "connected " + socket.getLocalSocketAddress() + " -> " + socket.getRemoteSocketAddress();
		}
		case "listen": {
			try (ServerSocket server = new ServerSocket()) {
				// Binds to loopback only. Port 0 lets the system choose, and the result line shows
				// the chosen port.
				InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(op[1]));
				// The listen handler runs at the exit of bind, so the port is already bound when
				// it checks. If the handler throws, the try still closes the server.
				server.bind(address, BACKLOG);
				handler("SocketListenPermissionMethodHandler").handlerExit(null, server, new Object[] { address, BACKLOG },
						"java.net.ServerSocket", "bind", "(Ljava/net/SocketAddress;I)V", "listen");
				return "listened on " + server.getLocalSocketAddress();
			}
		}
		case "accept": {
			// Unlike listen, this server is kept in openSockets and stays open until main ends.
			ServerSocket server = new ServerSocket(Integer.parseInt(op[1]), BACKLOG, InetAddress.getLoopbackAddress());
			openSockets.add(server);
			Socket[] client = new Socket[1];
			// The client connects from another thread because accept blocks this one until a
			// connection arrives. server.getLocalPort() gives the real port even when op[1] is 0.
			Thread clientThread = new Thread(() -> {
				try {
					client[0] = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				} catch (IOException e) {
					System.err.println("The example's client could not connect: " + e);
				}
			}, "example-client");
			clientThread.start();
			Socket accepted = server.accept();
			openSockets.add(accepted);
			// join makes client[0] visible here once the thread has ended; it stays null if the
			// client could not connect.
			clientThread.join();
			if (client[0] != null) {
				openSockets.add(client[0]);
			}
			// The accepted socket is passed as accept's result.
			handler("SocketAcceptMethodHandler").handlerExit(accepted, server, new Object[0], "java.net.ServerSocket",
					"accept", "()Ljava/net/Socket;", "accept");
			return "accepted " + accepted.getRemoteSocketAddress() + " on " + accepted.getLocalSocketAddress();
		}
		case "exec": {
			// Everything after exec is the command and its arguments; for example, "exec ls -l"
			// runs ls with -l.
			ProcessBuilder builder = new ProcessBuilder(Arrays.asList(op).subList(1, op.length));
			// Output is discarded so it does not mix with the result lines; the error stream goes
			// to this process's stderr.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT);
			// Called before start, so a blocked command never starts.
			handler("ProcessBuilderMethodHandler").handlerEntry(builder, new Object[0], "java.lang.ProcessBuilder", "start",
					"()Ljava/lang/Process;", "exec");
			// waitFor blocks until the process ends and returns its exit code.
			return "exit code " + builder.start().waitFor();
		}
		case "deserialize":
			return "read back " + deserialize(op[1]);
		case "DISABLED":
		case "ENABLED":
		case "STOP":
			api.notifyDynamicServiceChange(op[0]);
			return null;
		case "snapshot":
			api.takeHealthSnapshot();
			return null;
		case "wait":
			// The argument is in seconds and may be fractional; for example, "wait 1.5" sleeps
			// 1500 ms.
			Thread.sleep((long) (Double.parseDouble(op[1]) * 1000));
			return null;
		case "command": {
			// Takes the text after the word command from the whole line, so its inner spacing is
			// kept. Any br tags and newlines in the answer become " | " so each operation stays on
			// one output line.
			String answer = ArgentoPicoContainer.getInstance(DiagnosticsServer.class)
					.processInternalMessage(line.substring("command".length()).trim());
			return answer == null ? null : answer.replace("<br>", " | ").replace("\n", " | ");
		}
		default:
			throw new IllegalArgumentException("unknown operation " + op[0]);
		}
	}

	/** Serializes a new instance of the class, then reads it back as the application would. */
	private static String deserialize(String className) throws Exception {
		Class<?> c = Class.forName(className);
		Object object;
		try {
			// A class without a public no-argument constructor falls back to a static
			// valueOf(String) called with "1"; for example, java.lang.Integer yields Integer 1. A
			// class with neither throws NoSuchMethodException, which is reported as an error.
			object = c.getConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			object = c.getMethod("valueOf", String.class).invoke(null, "1");
		}
		// Checked before writing, so a class that is not serializable gets this message instead of
		// writeObject's NotSerializableException.
		if (!(object instanceof Serializable)) {
			throw new IllegalArgumentException(className + " is not Serializable");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		// The bytes written above are read back through a stream whose resolveClass calls the
		// handler for each class descriptor it resolves.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// super resolves first, so the handler receives the loaded class as the call's
				// result. ArgentoSecurityException is unchecked, so a throw from the handler
				// passes out of readObject and perform reports it as blocked.
				Class<?> result = super.resolveClass(desc);
				handler("SerializableMethodHandler").handlerExit(result, this, new Object[] { desc },
						"java.io.ObjectInputStream", "resolveClass", "(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;",
						"deserialize");
				return result;
			}
		}) {
			// Returns the class name of the object read back, for example java.lang.Integer.
			return in.readObject().getClass().getName();
		}
	}
}

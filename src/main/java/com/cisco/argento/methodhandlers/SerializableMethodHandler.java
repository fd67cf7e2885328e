/*
 * Watches Java deserialization. After a class is resolved from a stream, it records the class in a
 * per-class table and as an infrequent event, and can then stop the read by throwing
 * ArgentoSecurityException when policy allows blocking. Classes on the policy's ignore list are
 * skipped, and in override-only mode just classes that declare their own readObject are tracked.
 * On entry to readObject it only logs the call with the class held in the serialization thread
 * context. All of this is gated on the active-serialization policy flag, read anew on each call.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class SerializableMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

    /**
     * Per-class tally of how often a class was resolved and when it was last resolved, plus
     * whether it declares its own readObject.
     */
    public static class SerializedClassInfo {
        final String name;
        @Getter
        long count;
        long lastTime;
        final boolean hasReadObject;

        SerializedClassInfo(final String name, final boolean hasReadObject) {
            this.name = name;
            this.hasReadObject = hasReadObject;
        }

        /**
         * Synchronized because several threads can resolve the same class at once and count and
         * lastTime change together; e.g. three resolves leave count at 3.
         */
        synchronized void update() {
            this.count += 1;
            this.lastTime = System.currentTimeMillis();
        }
    }

    private final MTAgentTenantAPI mtAgentTenantAPI;
    /**
     * Keyed by fully qualified class name; a concurrent map so resolves on different threads can
     * share it.
     */
    private final Map<String, SerializedClassInfo> serializedClassHash;
    private final InfrequentEvents infrequentEvents;

    private final String[] wellKnownBlockedClasses = {
            "org.apache.commons.collections.functors.InvokerTransformer",
            "org.apache.commons.collections4.functors.InvokerTransformer",
            "org.apache.commons.collections.functors.InstantiateTransformer",
            "org.apache.commons.collections4.functors.InstantiateTransformer",
            "org.codehaus.groovy.runtime.ConvertedClosure",
            "org.codehaus.groovy.runtime.MethodClosure",
            "org.springframework.beans.factory.ObjectFactory",
            "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl"
    };


    public SerializableMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI,
                                     final InfrequentEvents infrequentEvents) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.infrequentEvents = infrequentEvents;
        this.serializedClassHash = new ConcurrentHashMap<>();
    }

    @Override
    public void handlerEntry(final Object inst, final Object[] args, final String className, final String method,
                             final String signature, final String id) {
        if (!AgentPolicy.getPolicy().isActiveSerialization()) {
            return;
        }

        if (method.equals("readObject")) {
            // ObjectInputStream.readObject() takes no arguments, while a class's own readObject
            // takes the stream, so zero arguments marks the stream-level call.
            final boolean isObjectInputStream = args.length == 0;
            final String serializingClass = (String)
                    mtAgentTenantAPI.getThreadContext(SecurityEvent.SERIAL_CLASS_CONTEXT, true);
            this.mtAgentTenantAPI.log(">>> readObject override in class " + className + " " + method + " " + signature + " " + isObjectInputStream + "  " + serializingClass);
        }

    }

    private String getKey(final String className, final String methodName) {
        return className + ":" + methodName;
    }

    @Override
    public void handlerExit(final Object returnVal, final Object inst, final Object[] args, final String className,
                            final String method, final String signature, final String id) {
        if (method.equals("resolveClass")) {
            // A null return means no class was resolved, so there is nothing to record.
            if ((returnVal == null) || (!AgentPolicy.getPolicy().isActiveSerialization())) {
                return;
            }
            final String serializedClass = ((Class) returnVal).getName();
            final boolean isOverride =
                    mtAgentTenantAPI.doesMatchObjectWrappers(
                            true,
                            AgentPolicy.getPolicy().getIgnoreSerializedClasses(),
                            serializedClass
                    );

            if (isOverride) {
                return;
            }

            final boolean hasReadObjectCallback = hasReadObject((Class) returnVal);

            // In override-only mode, classes without their own readObject are neither recorded nor
            // blocked.
            if (AgentPolicy.getPolicy().isOverrideOnlySerialization() && !hasReadObjectCallback) {
                return;
            }

            SerializedClassInfo serializedClassInfo = serializedClassHash.get(serializedClass);

            if (serializedClassInfo == null) {
                serializedClassInfo = new SerializedClassInfo(serializedClass, hasReadObjectCallback);
                // If two threads add the same class, putIfAbsent keeps one entry and the other
                // thread takes it over, so counts go to a single object and the log line appears
                // once.
                final SerializedClassInfo resolvedMeanwhile = serializedClassHash.putIfAbsent(serializedClass, serializedClassInfo);
                if (resolvedMeanwhile != null) {
                    serializedClassInfo = resolvedMeanwhile;
                } else {
                    mtAgentTenantAPI.log("Just resolved class " + serializedClass);
                }
            }
            // Recording comes before the block test, so a class that is then blocked still appears
            // in the event and its count.
            infrequentEvents.addUnsafeSerializableEvent(serializedClass);
            serializedClassInfo.update();

            if (AgentPolicy.getPolicy().isBlockSerialization() &&
                    AgentPolicy.isAllowRuntimeBlocking()) {
                // block the serialization
                throw new ArgentoSecurityException(
                        "Blocking serialized class " + serializedClass);
            }
        }
    }

    private boolean hasReadObject(final Class clazz) {
        try {
            // getDeclaredMethod sees only methods declared on this class, not inherited ones, and
            // throws rather than returning null when none matches, so the catch is what yields
            // false.
            return (clazz.getDeclaredMethod("readObject", ObjectInputStream.class) != null);
        } catch (final Throwable t) {
            return false;
        }
    }

}

// Stand-in for the hound tracing client, which no registry serves: only what the filters call.
package com.ztesoft.zsmart.hound.client;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens trace contexts on the current thread and creates the invocations recorded under them.
 */
public class HoundClient {

    private static final ThreadLocal<HoundClientContext> CURRENT = new ThreadLocal<HoundClientContext>();

    /**
     * Continues the thread's open context, e.g. while serving a traced call, or starts a new trace.
     */
    public static HoundClientContext createContext() {
        HoundClientContext current = CURRENT.get();
        if (current == null) {
            return createContext(null, null);
        }
        return open(new HoundClientContext(current.getTraceId(), current.rpcId, current.children, current));
    }

    /**
     * Continues the trace a caller sent; without one a new trace starts at rpc id "0".
     */
    public static HoundClientContext createContext(String traceId, String rpcId) {
        if (traceId == null) {
            traceId = UUID.randomUUID().toString().replaceAll("-", "");
            rpcId = "0";
        }
        return open(new HoundClientContext(traceId, rpcId == null ? "0" : rpcId, new AtomicInteger(), CURRENT.get()));
    }

    /**
     * A Client invocation takes the next child id under the context's rpc id, a Server one the rpc id itself.
     */
    public static HoundInvocation createInvocation(String type, String name, InvocationType invocationType) {
        HoundClientContext context = CURRENT.get();
        String id = context.rpcId;
        if (invocationType == InvocationType.Client) {
            id = id + "." + context.children.incrementAndGet();
        }
        return new HoundInvocation(context.getTraceId(), id, type, name, invocationType);
    }

    private static HoundClientContext open(HoundClientContext context) {
        CURRENT.set(context);
        return context;
    }

    static void restore(HoundClientContext previous) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}

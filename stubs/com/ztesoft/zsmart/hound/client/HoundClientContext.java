// Stand-in for the hound tracing client, which no registry serves: only what the filters call.
package com.ztesoft.zsmart.hound.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A trace context open on one thread; it numbers the Client invocations made under its rpc id.
 */
public class HoundClientContext {

    private final String traceId;

    final String rpcId;

    /**
     * Shared with the context this one continues on the same thread, so sibling calls get distinct ids.
     */
    final AtomicInteger children;

    /**
     * The context the thread had before this one, given back by finish().
     */
    final HoundClientContext previous;

    HoundClientContext(String traceId, String rpcId, AtomicInteger children, HoundClientContext previous) {
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.children = children;
        this.previous = previous;
    }

    public String getTraceId() {
        return traceId;
    }

    public void finish() {
        HoundClient.restore(previous);
    }
}

// Stand-in for the hound tracing client, which no registry serves: only what the filters call.
// A finished invocation is logged as one line, in place of the report to the tracing server.
package com.ztesoft.zsmart.hound.client;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * One recorded call: its arguments, its outcome and how long it took.
 */
public class HoundInvocation {

    private static final Logger logger = Logger.getLogger(HoundInvocation.class);

    private final String traceId;

    private final String id;

    private final String type;

    private final String name;

    private final InvocationType invocationType;

    private String appName;

    private Object[] args;

    private long start;

    HoundInvocation(String traceId, String id, String type, String name, InvocationType invocationType) {
        this.traceId = traceId;
        this.id = id;
        this.type = type;
        this.name = name;
        this.invocationType = invocationType;
    }

    public String getId() {
        return id;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void begin(Object[] args) {
        this.args = args;
        this.start = System.currentTimeMillis();
    }

    public void finish(Object result) {
        finish(result, null);
    }

    public void finish(Object result, Throwable error) {
        String outcome = error == null ? "result=" + result : "error=" + error;
        logger.info("traceId=" + traceId + " id=" + id + " type=" + type + " name=" + name + " kind=" + invocationType
                + " app=" + appName + " args=" + Arrays.deepToString(args) + " " + outcome
                + " elapsed=" + (System.currentTimeMillis() - start) + "ms");
    }
}

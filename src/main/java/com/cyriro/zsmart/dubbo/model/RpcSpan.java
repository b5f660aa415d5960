/*
 * Holds one RPC call's trace state: the trace, span and rpc ids, the parent's rpc id, the service
 * and method name, the application, the call arguments and the annotations recorded against it. A
 * span also numbers its children: genrateNextSpanRpcId builds each child's rpcId from this span's
 * rpcId and a counter kept in the span. Child ids therefore stay distinct only while every child
 * of a span is numbered through the same instance. The process id is read once per class load and
 * shared by every span. None of the mutable state is synchronized.
 */
package com.cyriro.zsmart.dubbo.model;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * One RPC call of a trace, as seen by the consumer or the provider that recorded it.
 */
public class RpcSpan implements Serializable {

    private static final long      serialVersionUID    = 1L;

    /**
     * Read once at class load from the runtime name, which on common JVMs has the form
     * pid@hostname, e.g. "4321@box" gives 4321; if the part before "@" is not an integer, parseInt
     * throws and the class fails to initialize.
     */
    private static final int       CURRENT_PID         = Integer.parseInt(ManagementFactory.getRuntimeMXBean()
                                                           .getName().split("@")[0]);

    private String                 traceId;

    private String                 spanId;

    private String                 spanName;

    private ServiceId              serviceId;

    private String                 parentRpcId;

    private String                 rpcId;

    private String                 rpcType;

    private String                 application;

    private Object[]               arguments;

    /**
     * The process id of the JVM the span was made in.
     */
    private final int              pid                 = CURRENT_PID;

    /**
     * Only grows, through addAnnotation; nothing in this class removes entries.
     */
    private final List<Annotation> annotations         = new ArrayList<Annotation>();

    /**
     * Numbers the child spans: the n-th child gets rpcId + "." + n.
     */
    private int                    subSpanRpcIdSeq;

    private int                    subSpanInvokedTimes;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getSpanName() {
        return spanName;
    }

    public void setSpanName(String spanName) {
        this.spanName = spanName;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public void setServiceId(ServiceId serviceId) {
        this.serviceId = serviceId;
    }

    public String getParentRpcId() {
        return parentRpcId;
    }

    public void setParentRpcId(String parentRpcId) {
        this.parentRpcId = parentRpcId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }

    public void setRpcType(String rpcType) {
        this.rpcType = rpcType;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public int getPid() {
        return pid;
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    /**
     * The rpcId of the next child span, e.g. "0.1" then "0.2" under "0"; each call advances it.
     */
    public String genrateNextSpanRpcId() {
        // Pre-increment makes the first child ".1": under rpcId "0.1" successive calls give
        // "0.1.1", then "0.1.2". The counter is never reset, and a null rpcId yields "null.1".
        return rpcId + "." + (++subSpanRpcIdSeq);
    }

    public void incSubSpanInvokedTimes() {
        subSpanInvokedTimes++;
    }
}

/*
 * Shared string constants for tracing: RPC kinds, the four short event codes for client and server
 * send and receive, context key names, record status values, head and end markers for log output,
 * a property name and a name separator.
 */
package com.cyriro.zsmart.dubbo.model;

public class TraceConstants {
    public static final String  RPC_TYPE_DUBBO = "DUBBO";

    public static final String  RPC_TYPE_DB = "DB";

    public static final String  RPC_TYPE_MQ = "MQ";

    public static final String  CLIENT_SEND = "cs";

    public static final String  CLIENT_RECEIVE = "cr";

    public static final String  SERVER_SEND = "ss";

    public static final String  SERVER_RECEIVE = "sr";

    public static final String  RPC_ID_TOP = "0";

    public static final String  TRACE_ID = "traceId";

    public static final String  SPAN_ID = "spanId";

    public static final String  RPC_ID = "rpcId";

    public static final String  SPAN_NAME = "spanName";

    public static final String  RPC_RECORD_STATUS_OK = "OK";

    public static final String  RPC_RECORD_STATUS_EXCEPTION = "exception";

    /**
     * The end marker below is this string reversed, so output starts and ends with different
     * four-character markers.
     */
    public static final String  DEFAULT_LOG_OUTPUT_HEAD = "&@$%";

    public static final String  DEFAULT_LOG_OUTPUT_END = "%$@&";

    public static final String  DUBBO_TRACE_ENV_NAME = "dubbo.trace.log";

    public static final String RPC_NAME_SEPARATOR = "-";
}

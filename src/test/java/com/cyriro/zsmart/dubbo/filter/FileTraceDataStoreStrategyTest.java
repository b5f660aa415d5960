/*
 * Drives FileTraceDataStoreStrategy directly. store builds an RpcSpan with one cr Annotation,
 * stores it, and picks the logged line out of LogCapture by its traceId; stored then strips the
 * markers and parses the JSON. The tests check how status, code and content follow the exception,
 * with a wrapped cause reported in place of its RpcException. They also check that a marker
 * setting without a comma leaves the default markers.
 */
package com.cyriro.zsmart.dubbo.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyriro.zsmart.dubbo.LogCapture;
import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.Endpoint;
import com.cyriro.zsmart.dubbo.model.RpcSpan;
import com.cyriro.zsmart.dubbo.model.ServiceId;

public class FileTraceDataStoreStrategyTest {

    /**
     * Static, so a single appender is attached to the root logger for the whole class.
     */
    private static final LogCapture capture = new LogCapture();

    /** The message of the stored record; records of other tests' threads may come in between. */
    private String store(Throwable exception) {
        capture.messages.clear();
        RpcSpan span = new RpcSpan();
        span.setTraceId("strategy-test");
        span.setRpcId("0.1");
        span.setServiceId(new ServiceId("com.Foo"));
        span.setSpanName("bar");
        Annotation annotation = new Annotation();
        annotation.setName("cr");
        annotation.setTimestamp(0L);
        annotation.setEndPoint(new Endpoint());
        annotation.setSpan(span);
        annotation.setContent(new Object[] {"x"});
        annotation.setException(exception);
        new FileTraceDataStoreStrategy().storeAnnotation(annotation);
        for (String message : capture.messages) {
            if (message.contains("\"strategy-test\"")) {
                return message;
            }
        }
        throw new AssertionError("not stored");
    }

    private JSONObject stored(Throwable exception) {
        String message = store(exception);
        // Drops the default markers, 4 characters in front and 5 at the end ("%$@&" plus the
        // newline): "&@$%{...}%$@&\n" leaves "{...}".
        return JSON.parseObject(message.substring(4, message.length() - 5));
    }

    @Test
    public void exceptionsGiveTheCodeAndReplaceTheContent() {
        // With no exception the status is OK and the arguments stay as the content.
        JSONObject ok = stored(null);
        assertEquals("OK", ok.getString("status"));
        assertEquals("com.Foo-bar", ok.getString("rpcName"));
        assertEquals("[\"x\"]", ok.getString("content"));

        // With a cause, code and content describe the cause, not the RpcException around it.
        JSONObject wrapped = stored(new RpcException(new IllegalArgumentException("inner")));
        assertEquals("exception", wrapped.getString("status"));
        assertEquals("java.lang.IllegalArgumentException", wrapped.getString("code"));
        assertTrue(wrapped.getString("content").startsWith("java.lang.IllegalArgumentException: inner"));

        // Without a cause, the RpcException itself is reported.
        JSONObject bare = stored(new RpcException("no cause"));
        assertEquals(RpcException.class.getName(), bare.getString("code"));
        assertTrue(bare.getString("content").startsWith(RpcException.class.getName() + ": no cause"));

        JSONObject other = stored(new IllegalStateException("plain"));
        assertEquals("java.lang.IllegalStateException", other.getString("code"));
        assertTrue(other.getString("content").startsWith("java.lang.IllegalStateException: plain"));
    }

    @Test
    public void aMarkerSettingWithoutCommaKeepsTheDefaultMarkers() {
        // No comma, so the setting cannot be split into a start and an end marker.
        System.setProperty("dubbo.trace.log", "<<");
        String message;
        try {
            message = store(null);
        } finally {
            System.clearProperty("dubbo.trace.log");
        }
        assertTrue(message, message.startsWith("&@$%{") && message.endsWith("}%$@&\n"));
    }
}

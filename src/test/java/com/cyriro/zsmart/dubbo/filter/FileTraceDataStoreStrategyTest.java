package com.cyriro.zsmart.dubbo.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSONObject;
import com.cyriro.zsmart.dubbo.LogCapture;
import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.Endpoint;
import com.cyriro.zsmart.dubbo.model.RpcSpan;
import com.cyriro.zsmart.dubbo.model.ServiceId;

public class FileTraceDataStoreStrategyTest {

    private final LogCapture capture = new LogCapture();

    private void store(Throwable exception) {
        RpcSpan span = new RpcSpan();
        span.setTraceId("t");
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
    }

    private JSONObject stored(Throwable exception) {
        capture.messages.clear();
        store(exception);
        return capture.records().get(0);
    }

    @Test
    public void exceptionsGiveTheCodeAndReplaceTheContent() {
        JSONObject ok = stored(null);
        assertEquals("OK", ok.getString("status"));
        assertEquals("com.Foo-bar", ok.getString("rpcName"));
        assertEquals("[\"x\"]", ok.getString("content"));

        JSONObject wrapped = stored(new RpcException(new IllegalArgumentException("inner")));
        assertEquals("exception", wrapped.getString("status"));
        assertEquals("java.lang.IllegalArgumentException", wrapped.getString("code"));
        assertTrue(wrapped.getString("content").startsWith("java.lang.IllegalArgumentException: inner"));

        JSONObject bare = stored(new RpcException("no cause"));
        assertEquals(RpcException.class.getName(), bare.getString("code"));
        assertTrue(bare.getString("content").startsWith(RpcException.class.getName() + ": no cause"));

        JSONObject other = stored(new IllegalStateException("plain"));
        assertEquals("java.lang.IllegalStateException", other.getString("code"));
        assertTrue(other.getString("content").startsWith("java.lang.IllegalStateException: plain"));
    }

    @Test
    public void aMarkerSettingWithoutCommaKeepsTheDefaultMarkers() {
        System.setProperty("dubbo.trace.log", "<<");
        try {
            store(null);
        } finally {
            System.clearProperty("dubbo.trace.log");
        }
        String message = capture.messages.get(0);
        assertTrue(message, message.startsWith("&@$%{") && message.endsWith("}%$@&\n"));
    }
}

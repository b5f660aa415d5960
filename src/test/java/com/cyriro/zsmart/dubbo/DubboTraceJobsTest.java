/*
 * Exercises the tracing end to end across three TraceExample families that share this JVM and
 * whose log output all lands in one LogCapture. The span family is checked through its JSON
 * records, grouped per trace by the traceId of the root cs record. The client family is checked
 * through its text reports, parsed with REPORT. Checktimeout is checked through invoke-chain
 * warnings that arrive after a call has already failed, which is why those checks poll with await.
 * Messages are cleared before each test, and a system property set by a test is cleared in finally
 * so it cannot leak into others.
 */
package com.cyriro.zsmart.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSONObject;
import com.cyriro.zsmart.dubbo.example.TraceExample;

/**
 * Each job through Dubbo: providers and consumers in this JVM over dubbo://127.0.0.1, with the filters
 * that Dubbo loads from the registration file.
 */
public class DubboTraceJobsTest {

    /**
     * Nested interfaces have binary names with "$", so this prefix plus "Front-greet" gives the
     * full rpcName, com.cyriro.zsmart.dubbo.example.TraceExample$Front-greet.
     */
    private static final String SERVICE = TraceExample.class.getName() + "$";

    private static LogCapture capture;

    /** The span family, the client family, and the span family with checktimeout=true. */
    private static TraceExample span, client, chain;

    @BeforeClass
    public static void start() throws Exception {
        // Attached before any family exports, so messages logged while the services start are kept
        // too.
        capture = new LogCapture();
        span = new TraceExample("span", false);
        client = new TraceExample("client", false);
        // Same span filters as the span family, but with checktimeout=true and on a port of its
        // own.
        chain = new TraceExample("span", true);
    }

    @Before
    public void clear() {
        // Stops an earlier test's messages from matching the lookups below.
        capture.messages.clear();
    }

    /** The records of the trace whose cs record has this rpc name, e.g. "Front-greet". */
    private static List<JSONObject> trace(String rpcName) {
        List<JSONObject> records = capture.records();
        // Only the first matching cs record sets the traceId; if none matches it stays null,
        // equals(null) never holds, and the result is empty.
        String traceId = null;
        for (JSONObject record : records) {
            if (traceId == null && record.getString("rpcName").equals(SERVICE + rpcName)
                    && record.getString("rpcDetailType").equals("cs")) {
                traceId = record.getString("traceId");
            }
        }
        List<JSONObject> trace = new ArrayList<JSONObject>();
        for (JSONObject record : records) {
            // Keeps the records of every node of that trace, in the order they were logged.
            if (record.getString("traceId").equals(traceId)) {
                trace.add(record);
            }
        }
        return trace;
    }

    private static JSONObject find(List<JSONObject> records, String type, String rpcName) {
        for (JSONObject record : records) {
            if (record.getString("rpcDetailType").equals(type) && record.getString("rpcName").equals(SERVICE + rpcName)) {
                return record;
            }
        }
        throw new AssertionError("no " + type + " record of " + rpcName + " in " + records);
    }

    @Test
    public void spanTraceLinksTheNestedCalls() {
        assertEquals("hello world!", span.front.greet("world"));

        List<JSONObject> records = trace("Front-greet");
        List<String> shape = new ArrayList<String>();
        for (JSONObject record : records) {
            // Each entry reads "type method rpcId/parentRpcId", e.g. "cs Back-echo 0.1/0".
            shape.add(record.getString("rpcDetailType") + " " + record.getString("rpcName").substring(SERVICE.length()) + " "
                    + record.getString("rpcId") + "/" + record.getString("parentRpcId"));
            assertEquals("trace-example", record.getString("application"));
            // Consumer and provider run in this JVM, so every record carries the same pid.
            assertEquals(String.valueOf(ConfigUtils.getPid()), record.getString("pid"));
            assertTrue(record.getString("host"), record.getString("host").matches("\\d+(\\.\\d+){3}:\\d+"));
            assertEquals("OK", record.getString("status"));
        }
        // Front's cs and sr, then each nested Back.echo as cs, sr, ss, cr, then Front's ss and cr.
        // The children are 0.1 and 0.2, as genrateNextSpanRpcId numbers them, and only client-side
        // records carry a parent.
        assertEquals(Arrays.asList("cs Front-greet 0/", "sr Front-greet 0/",
                "cs Back-echo 0.1/0", "sr Back-echo 0.1/", "ss Back-echo 0.1/", "cr Back-echo 0.1/0",
                "cs Back-echo 0.2/0", "sr Back-echo 0.2/", "ss Back-echo 0.2/", "cr Back-echo 0.2/0",
                "ss Front-greet 0/", "cr Front-greet 0/"), shape);
        JSONObject cs = find(records, "cs", "Front-greet");
        assertEquals("[\"world\"]", cs.getString("content"));
        // 9 is the length of the content ["world"]: two brackets, two quotes and five letters.
        assertEquals("9", cs.getString("packageSize"));
        JSONObject ss = find(records, "ss", "Front-greet");
        assertEquals("\"hello world!\"", ss.getString("content"));
        // 14 is the length of "hello world!" together with its two quotes.
        assertEquals("14", ss.getString("packageSize"));

        // In process, Back's provider filter runs nested on Front's thread; Front's span stays the parent.
        assertEquals("slept 0", chain.front.relayInProcess(0));
        // Back.echo took 0.1 in this trace, so the sleep that follows it is 0.2.
        assertEquals("0.2", find(trace("Front-relayInProcess"), "cs", "Back-sleep").getString("rpcId"));
    }

    @Test
    public void spanTraceRecordsFailuresAndTimeouts() {
        try {
            span.front.fail("world");
            fail();
        } catch (IllegalStateException expected) {
        }
        List<JSONObject> failed = trace("Front-fail");
        // The provider's ss and the consumer's cr both carry the failure.
        for (String type : new String[] {"ss", "cr"}) {
            assertEquals("exception", find(failed, type, "Front-fail").getString("status"));
            assertEquals("java.lang.IllegalStateException", find(failed, type, "Front-fail").getString("code"));
        }

        try {
            span.back.sleep(1000);
            fail();
        } catch (RpcException expected) {
            assertTrue(expected.isTimeout());
        }
        JSONObject cr = find(trace("Back-sleep"), "cr", "Back-sleep");
        // Only cr is checked: the consumer gave up after 300 ms while the provider's sleep still
        // runs.
        assertEquals("com.alibaba.dubbo.remoting.TimeoutException", cr.getString("code"));
    }

    @Test
    public void dubboTraceLogSetsTheRecordMarkers() {
        // A start marker and an end marker, split at the comma.
        System.setProperty("dubbo.trace.log", "<<,>>");
        try {
            span.back.echo("marked");
        } finally {
            // Cleared in finally so that later tests see the default markers even when the call
            // throws.
            System.clearProperty("dubbo.trace.log");
        }
        List<String> marked = new ArrayList<String>();
        for (String message : capture.messages) {
            if (message.contains(SERVICE + "Back-echo")) {
                marked.add(message);
                assertTrue(message, message.startsWith("<<{") && message.endsWith("}>>\n"));
            }
        }
        // The cs, sr, ss and cr records of the one echo call.
        assertEquals(4, marked.size());
    }

    /**
     * lookingAt anchors only at the start, so the args, result or error text after app= is
     * allowed; the groups are traceId, id, method, kind and app.
     */
    private static final Pattern REPORT = Pattern.compile("traceId=(\\S+) id=(\\S+) type=dubbo name=" + Pattern.quote(SERVICE)
            + "(\\S+) kind=(\\S+) app=(\\S+) ");

    /** The last report of a consumer's call of this method, e.g. "Front-greet". */
    private static String lastClientReport(String rpcName) {
        // The last match wins; null when the method was never reported.
        String found = null;
        for (String message : capture.messages) {
            if (message.contains(SERVICE + rpcName + " kind=Client")) {
                found = message;
            }
        }
        return found;
    }

    /** The client reports of one trace as "kind name id", e.g. "Client Front-greet 0.1". */
    private static List<String> reports(String traceId) {
        List<String> reports = new ArrayList<String>();
        for (String message : capture.messages) {
            Matcher m = REPORT.matcher(message);
            // The traceId check skips reports of other traces logged by other threads.
            if (m.lookingAt() && m.group(1).equals(traceId)) {
                assertEquals("trace-example", m.group(5));
                reports.add(m.group(4) + " " + m.group(3) + " " + m.group(2));
            }
        }
        return reports;
    }

    @Test
    public void clientFiltersCarryTheTraceToTheProvider() {
        assertEquals("hello world!", client.front.greet("world"));
        String root = lastClientReport("Front-greet");
        assertTrue(root, root.contains("args=[world] result=hello world!"));
        Matcher m = REPORT.matcher(root);
        assertTrue(m.lookingAt());
        String traceId = m.group(1), id = m.group(2);
        // Each call's Server report precedes its Client report, and inner calls finish before
        // outer ones. The children's ids are the root id plus ".1" and ".2".
        assertEquals(Arrays.asList("Server Back-echo " + id + ".1", "Client Back-echo " + id + ".1",
                "Server Back-echo " + id + ".2", "Client Back-echo " + id + ".2",
                "Server Front-greet " + id, "Client Front-greet " + id), reports(traceId));

        // The next call from this thread starts a trace of its own.
        try {
            client.front.fail("world");
            fail();
        } catch (IllegalStateException expected) {
        }
        String failed = lastClientReport("Front-fail");
        assertTrue(failed, failed.contains("error=java.lang.IllegalStateException: no world"));
        m = REPORT.matcher(failed);
        assertTrue(m.lookingAt());
        // A fresh traceId shows that the earlier call left no trace context behind on this thread.
        assertNotEquals(traceId, m.group(1));
        assertEquals(Arrays.asList("Server Front-fail " + m.group(2), "Client Front-fail " + m.group(2)), reports(m.group(1)));
    }

    /**
     * The warning's fixed beginning; the method and service names follow it.
     */
    private static final String WARNING = "Service timeout! Failed to invoke method [";

    @Test
    public void invokeChainWarnsWithTheWholeChainOnTimeout() throws Exception {
        // Without checktimeout: the provider finishes long after the timeout, and nothing warns.
        try {
            client.back.sleep(1000);
            fail();
        } catch (RpcException expected) {
        }
        // Waits until the provider has finished its late sleep, so any warning would already have
        // been logged before the check below.
        assertFalse(capture.await("kind=Server", "result=slept 1000").isEmpty());
        for (String message : capture.messages) {
            assertFalse(message, message.contains(WARNING));
        }

        try {
            chain.back.sleep(1000);
            fail();
        } catch (RpcException expected) {
        }
        // Polled, because the warning is logged some time after the consumer's call has already
        // failed.
        List<String> warnings = capture.await(WARNING + "sleep] in service [" + SERVICE + "Back].\n[invoke chain]:\n");
        assertEquals(1, warnings.size());
        // The chain lists Back#sleep with its measured times and the 300 ms timeout from the
        // reference's MethodConfig.
        assertTrue(warnings.get(0), warnings.get(0).matches("(?s).*:\n +" + Pattern.quote(SERVICE)
                + "Back#sleep \\(used:\\d+,totalUsed:\\d+,timeout:300\\)\n,.*"));

        // Front's budget runs out while Back is still sleeping: Back is blamed, Front follows.
        try {
            chain.front.relay(1000);
            fail();
        } catch (RpcException expected) {
        }
        warnings = capture.await(WARNING + "relay] in service [" + SERVICE + "Front].\n[invoke chain]:\n");
        assertEquals(1, warnings.size());
        // Back is listed first, with "?" for its times, and Front#relay after it with measured
        // ones.
        assertTrue(warnings.get(0), warnings.get(0).matches("(?s).*:\n +" + Pattern.quote(SERVICE)
                + "Back#sleep \\(used:\\?,totalUsed:\\?,timeout:300\\)\n +" + Pattern.quote(SERVICE)
                + "Front#relay \\(used:\\d+,totalUsed:\\d+,timeout:300\\)\n,.*"));

        // Injvm reaches the Back exported last, chain's, which checks timeouts though span's consumer sends no node.
        assertEquals("slept 0", span.front.relayInProcess(0));

        // In process, Back runs nested on Front's thread; after its echo, Front's node still heads the chain.
        assertEquals("slept 1000", chain.front.relayInProcess(1000));
        // Both parts must be in one message: the warning for sleep also lists Front#relayInProcess
        // in its chain.
        assertFalse(capture.await(WARNING + "sleep]", "Front#relayInProcess (").isEmpty());
    }
}

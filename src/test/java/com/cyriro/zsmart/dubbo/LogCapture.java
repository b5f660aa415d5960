/*
 * A log4j appender that adds itself to the root logger on construction and keeps each rendered
 * message, so tests can search log output directly. Dubbo threads append while test threads read,
 * which the copy-on-write list tolerates. await covers messages that arrive after the call under
 * test has returned, and records pulls the JSON trace lines out of their markers.
 */
package com.cyriro.zsmart.dubbo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Keeps every message logged through log4j's root logger.
 */
public class LogCapture extends AppenderSkeleton {

    public final List<String> messages = new CopyOnWriteArrayList<String>();

    public LogCapture() {
        Logger.getRootLogger().addAppender(this);
    }

    @Override
    protected void append(LoggingEvent event) {
        messages.add(event.getRenderedMessage());
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    /** The messages that contain every part, waiting up to 10 s for at least one. */
    public List<String> await(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<String> found = new ArrayList<String>();
        // Sleeps 20 ms before each pass, so even a message already present is found only after
        // that delay; with no parts, every message matches.
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            for (String message : messages) {
                boolean all = true;
                for (String part : parts) {
                    all &= message.contains(part);
                }
                if (all) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    /** The JSON trace records, whatever markers wrap them. */
    public List<JSONObject> records() {
        List<JSONObject> records = new ArrayList<JSONObject>();
        for (String message : messages) {
            if (message.contains("\"rpcDetailType\"")) {
                // The substring from the first "{" to the last "}" drops the markers and any
                // trailing newline.
                records.add(JSON.parseObject(message.substring(message.indexOf('{'), message.lastIndexOf('}') + 1)));
            }
        }
        return records;
    }
}

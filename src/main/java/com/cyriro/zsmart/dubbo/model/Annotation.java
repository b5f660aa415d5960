/*
 * Holds one named event on a span as a serializable record: the span it belongs to, an endpoint, a
 * name, a timestamp and an optional exception and payload, each set and read through plain
 * accessors with no checks.
 */
package com.cyriro.zsmart.dubbo.model;

import java.io.Serializable;

public class Annotation implements Serializable {

    private static final long serialVersionUID = -5797136311749759892L;

    private RpcSpan           span;

    private Endpoint          endPoint;

    private String            name;

    /**
     * A boxed Long, so an unset timestamp reads back as null rather than zero.
     */
    private Long              timestamp;

    private Throwable         exception;

    /**
     * Typed as Object, so serializing the record throws NotSerializableException when the stored
     * value's class does not implement Serializable.
     */
    private Object            content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Endpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Endpoint endPoint) {
        this.endPoint = endPoint;
    }

    public RpcSpan getSpan() {
        return span;
    }

    public void setSpan(RpcSpan span) {
        this.span = span;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}

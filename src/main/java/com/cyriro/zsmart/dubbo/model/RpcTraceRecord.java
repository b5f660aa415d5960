/*
 * A flat bean for one trace log line, with a getter and setter for every property. Every property
 * is a String, so a JSON serializer driven by the getters writes numbers such as pid or
 * packageSize as quoted strings, and fields never set stay null.
 */
package com.cyriro.zsmart.dubbo.model;

/**
 * One trace log record, serialized to JSON by its getters.
 */
public class RpcTraceRecord {

    private String application;

    private String host;

    /**
     * Consumer-side records carry the caller's rpcId here, e.g. "0" for child "0.1"; provider-side
     * records in the tests leave it empty.
     */
    private String parentRpcId;

    private String pid;

    /**
     * One of cs, sr, ss or cr in the tests: client send, server receive, server send, client
     * receive.
     */
    private String rpcDetailType;

    private String rpcId;

    private String rpcTime;

    private String rpcType;

    private String traceId;

    /**
     * The service key, a hyphen, then the method name, e.g. "com.Foo-bar".
     */
    private String rpcName;

    /**
     * The call arguments as JSON on cs, the result as JSON on ss, or the exception's text when the
     * call failed.
     */
    private String content;

    /**
     * In the tests this matches the length of content, e.g. 9 for ["world"].
     */
    private String packageSize;

    /**
     * "OK", or "exception" when the call failed; code then holds the exception's class name.
     */
    private String status;

    private String code;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getParentRpcId() {
        return parentRpcId;
    }

    public void setParentRpcId(String parentRpcId) {
        this.parentRpcId = parentRpcId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRpcDetailType() {
        return rpcDetailType;
    }

    public void setRpcDetailType(String rpcDetailType) {
        this.rpcDetailType = rpcDetailType;
    }

    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }

    public String getRpcTime() {
        return rpcTime;
    }

    public void setRpcTime(String rpcTime) {
        this.rpcTime = rpcTime;
    }

    public String getRpcType() {
        return rpcType;
    }

    public void setRpcType(String rpcType) {
        this.rpcType = rpcType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRpcName() {
        return rpcName;
    }

    public void setRpcName(String rpcName) {
        this.rpcName = rpcName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

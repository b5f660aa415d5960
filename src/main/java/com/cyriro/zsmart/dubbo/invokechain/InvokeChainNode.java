/*
 * Describes one call in an invoke chain: the service identity, its own timeout, the chain's total
 * timeout, the time this call used and the cumulative time used through it, linked to the caller's
 * node. The consumer filter builds these nodes, fastjson serializes them through the getters, and
 * the provider filter rebuilds them through the setters, so the whole parent chain travels with
 * each call.
 */
package com.cyriro.zsmart.dubbo.invokechain;

import java.util.UUID;

public class InvokeChainNode {

    /**
     * This is a random 32-character hex id used as the key in ProviderTimeoutTimer.TIMERS. When a
     * node is rebuilt from JSON, setId replaces it with the sender's id.
     */
    private String id = UUID.randomUUID().toString().replaceAll("-", "");

    /**
     * 接口名
     */
    private String interfaceName;

    /**
     * 接口版本
     */
    private String version;

    /**
     * 接口分组
     */
    private String group;

    /**
     * 方法名
     */
    private String methodName;

    /**
     * 上游方法总超时时间
     */
    private int totalTimeout;

    /**
     * 当前方法超时时间
     */
    private int timeout;

    /**
     * 调用链上当前方法之前已使用的时间
     */
    private long totalUsedTime;

    /**
     * 当前方法使用的时间
     */
    private long currentNodeUsedTime;

    private InvokeChainNode parentNode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getTotalTimeout() {
        return totalTimeout;
    }

    public void setTotalTimeout(int totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getTotalUsedTime() {
        return totalUsedTime;
    }

    public void resetTotalUsedTime() {
        this.totalUsedTime = 0;
    }

    public void setTotalUsedTime(long usedTime) {
        // Values below 1 become 1, so a measured total never reads as 0; only resetTotalUsedTime
        // yields 0, which toString prints as "?".
        this.totalUsedTime = usedTime > 1 ? usedTime : 1;
    }

    public InvokeChainNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(InvokeChainNode parentNode) {
        this.parentNode = parentNode;
    }

    public long getCurrentNodeUsedTime() {
        return currentNodeUsedTime;
    }

    public void resetCurrentNodeUsedTime() {
        this.currentNodeUsedTime = 0;
    }

    public void setCurrentNodeUsedTime(long currentNodeUsedTime) {
        // Values are clamped to at least 1 so that a measured time never reads as unknown.
        this.currentNodeUsedTime = currentNodeUsedTime > 1 ? currentNodeUsedTime : 1;
    }

    @Override
    public String toString() {
        // Zero means not measured, e.g. used 0, totalUsed 650 and timeout 1000 give "I#m
        // (used:?,totalUsed:650,timeout:1000)".
        String currentNodeUsedTimeStr = (currentNodeUsedTime == 0) ? "?" : String.valueOf(currentNodeUsedTime);
        String usedTimeStr = (totalUsedTime == 0) ? "?" : String.valueOf(totalUsedTime);
        return interfaceName + "#" + methodName + " (used:" + currentNodeUsedTimeStr + ",totalUsed:" + usedTimeStr + ",timeout:" + timeout + ")";
    }
}

/*
 * Watches provider calls against their remaining time budget and logs a warning listing the invoke
 * chain when one times out. Each timer registers itself in the static TIMERS map under its node
 * id. The provider filter later stores the call's result, and the consumer filter records a child
 * call and whether it returned. One daemon thread, started when the class loads, scans the map
 * every 30 ms. A timer with a result is removed, with a warning if the result holds a timeout. A
 * timer past its budget is warned about and removed.
 */
package com.cyriro.zsmart.dubbo.invokechain;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderTimeoutTimer {

    private static final Logger logger = LoggerFactory.getLogger(ProviderTimeoutTimer.class);

    /**
     * Request threads and the scanner share this map; an entry lives until the scanner removes it.
     */
    public final static Map<String, ProviderTimeoutTimer> TIMERS = new ConcurrentHashMap<>();

    private volatile Result result;

    private final long start = System.currentTimeMillis();

    /**
     * This is the budget in milliseconds, measured from start.
     */
    private volatile long leftTime;

    private InvokeChainNode currentNode;

    private InvokeChainNode childNode;

    /**
     * This stays null until the child call returns; the scanner reads null as not complete.
     */
    private Boolean childNodeComplete;

    static {
        // The thread is a daemon so the endless scan does not keep the JVM alive.
        Thread th = new Thread(new ProviderTimeoutScan(), "ZsmartProviderTimeoutScanTimer");
        th.setDaemon(true);
        th.start();
    }

    public ProviderTimeoutTimer(InvokeChainNode node) {
        this.currentNode = node;
        long usedTime = 0;
        if (node.getParentNode() != null) {
            usedTime = node.getParentNode().getTotalUsedTime();
        }
        // The budget is the smaller of the chain's remaining time and this call's own timeout,
        // e.g. total 3000, parent total used 2500 and timeout 1000 give 500 ms.
        this.leftTime = Math.min(node.getTotalTimeout() - usedTime, node.getTimeout());
        TIMERS.put(node.getId(), this);
    }

    public InvokeChainNode getNode() {
        return currentNode;
    }

    public void setNode(InvokeChainNode node) {
        this.currentNode = node;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public long getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(long leftTime) {
        this.leftTime = leftTime;
    }

    public InvokeChainNode getChildNode() {
        return childNode;
    }

    public void setChildNode(InvokeChainNode childNode) {
        this.childNode = childNode;
    }

    public Boolean isChildNodeComplete() {
        return childNodeComplete;
    }

    public void setChildNodeComplete(Boolean childNodeComplete) {
        this.childNodeComplete = childNodeComplete;
    }

    private static class ProviderTimeoutScan implements Runnable {

        @Override
        public void run() {
            // The loop never ends; any exception is logged and the next pass starts.
            while (true) {
                try {
                    for (ProviderTimeoutTimer timer : TIMERS.values()) {
                        if (timer == null) {
                            continue;
                        }
                        else if (timer.result != null) {
                            //检查返回结果，是否为超时异常
                            boolean gotTimeoutResult = false;
                            Throwable t = timer.result.getException();
                            // A result counts as a timeout only when it holds an RpcException
                            // whose cause is a Dubbo remoting TimeoutException.
                            if (t != null && t instanceof RpcException && t.getCause() != null && t.getCause() instanceof TimeoutException) {
                                gotTimeoutResult = true;
                            }
                            if (gotTimeoutResult) {
                                InvokeChainNode tempNode = timer.currentNode;
                                //存在childNode时，以childNode作为超时节点，清空其totalUsedTime，使其输出“？”
                                if (timer.getChildNode() != null) {
                                    // The child is blamed, and its total is reset so it prints
                                    // "?", since its own time was never measured.
                                    tempNode = timer.getChildNode();
                                    tempNode.resetTotalUsedTime();
                                }
                                warnServiceTimeout(timer, tempNode);
                            }
                            // The timer is removed whether or not it timed out, so a finished call
                            // is checked once.
                            TIMERS.remove(timer.getNode().getId());
                        }
                        else if (System.currentTimeMillis() - timer.start > timer.leftTime) {
                            // Reached only when no result has arrived and the elapsed time exceeds
                            // leftTime.
                            InvokeChainNode tempNode = timer.currentNode;
                            boolean isChildNodeTimeout = false;
                            //存在childNode
                            if (timer.getChildNode() != null) {
                                //childNode执行完成，说明childNode正常，否则，childNode存在超时异常
                                if (timer.isChildNodeComplete() == null) {
                                    // A child that has not returned is taken as where the time
                                    // went, so it becomes the reported node.
                                    isChildNodeTimeout = true;
                                    tempNode = timer.getChildNode();
                                    tempNode.resetTotalUsedTime();
                                }
                            }
                            if (!isChildNodeTimeout){
                                //计算当前currentNode的所占用时间
                                long currentNodeUsedTime = System.currentTimeMillis() - timer.start;
                                tempNode.setCurrentNodeUsedTime(currentNodeUsedTime);
                                long formerlyUsedTime = 0;
                                if (tempNode.getParentNode() != null){
                                    formerlyUsedTime = tempNode.getParentNode().getTotalUsedTime();
                                }
                                tempNode.setTotalUsedTime(formerlyUsedTime + currentNodeUsedTime);
                            }
                            //告警
                            warnServiceTimeout(timer, tempNode);
                            TIMERS.remove(timer.getNode().getId());
                        }
                    }
                    // The pause sets the scan granularity, so a timeout can be reported up to
                    // about 30 ms late.
                    Thread.sleep(30);
                } catch (Throwable e) {
                    logger.error("Exception when scan the provider timeout", e);
                }
            }
        }

        private void warnServiceTimeout(ProviderTimeoutTimer timer, InvokeChainNode tempNode) {
            StringBuilder sb = new StringBuilder();
            while (true) {
                // Walks from the reported node up through its parents, one indented line each, so
                // the deepest call is listed first.
                sb.append("      " + tempNode.toString() + "\n");
                if (tempNode.getParentNode() != null){
                    tempNode = tempNode.getParentNode();
                } else {
                    break;
                }
            }
            // The message names the watched provider call even when the listed chain starts at its
            // child.
            logger.warn("Service timeout! Failed to invoke method [" + timer.currentNode.getMethodName() + "] in service ["
                    + timer.currentNode.getInterfaceName() + "].\n" + "[invoke chain]:\n" + sb.toString());
        }
    }

}

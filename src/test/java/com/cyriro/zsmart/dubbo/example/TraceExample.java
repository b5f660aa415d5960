package com.cyriro.zsmart.dubbo.example;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * The start: exports two small services on dubbo://127.0.0.1 with no registry, refers to them by URL
 * and makes a nested call, a failing call and a call that outlasts its timeout, traced by the span
 * filters ("span") or by the tracing client filters ("client").
 */
public class TraceExample {

    static {
        // Dubbo 2.6 connects to the first non-loopback address in place of 127.0.0.1; keep it on loopback.
        try {
            // A private static field set by reflection; if it is missing, the class fails to
            // initialize.
            Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
            localAddress.setAccessible(true);
            localAddress.set(null, InetAddress.getLoopbackAddress());
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Dubbo's shutdown otherwise waits up to 10 s for the clients of this same JVM.
        System.setProperty("dubbo.service.shutdown.wait", "1000");
    }

    public interface Front {
        /** Calls Back.echo twice. */
        String greet(String name);

        String fail(String name);

        /** Calls Back.sleep; times out after 300 ms. */
        String relay(int millis);

        /** Calls Back.echo, then Back.sleep, through injvm: both run nested on this provider's thread. */
        String relayInProcess(int millis);
    }

    public interface Back {
        String echo(String text);

        /** Times out after 300 ms. */
        String sleep(int millis);
    }

    public final Front front;

    public final Back back;

    private final Back inProcess;

    private final ApplicationConfig application = new ApplicationConfig("trace-example");

    private final Map<String, String> parameters;

    private final String family;

    public TraceExample(String family, boolean checkTimeout) throws Exception {
        this.family = family;
        // Sent with every export and refer as the URL parameter "checktimeout".
        this.parameters = Collections.singletonMap("checktimeout", String.valueOf(checkTimeout));
        // Port 0 lets the system pick a free port; it is closed so Dubbo can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        export(Back.class, new Back() {
            public String echo(String text) {
                return text;
            }

            public String sleep(int millis) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "slept " + millis;
            }
        }, protocol);
        export(Front.class, new Front() {
            public String greet(String name) {
                // Goes through the Dubbo reference, so each echo is a traced child call.
                return "hello " + back.echo(name) + back.echo("!");
            }

            public String fail(String name) {
                throw new IllegalStateException("no " + name);
            }

            public String relay(int millis) {
                return back.sleep(millis);
            }

            public String relayInProcess(int millis) {
                // Uses the injvm reference, so both calls stay in this JVM.
                return inProcess.echo("") + inProcess.sleep(millis);
            }
        }, protocol);
        String url = "dubbo://127.0.0.1:" + port;
        // Only the named method gets the 300 ms timeout; the others keep 3000 ms.
        back = refer(Back.class, url, "sleep");
        front = refer(Front.class, url, "relay");
        // Reaches the Back exported last in this JVM, whichever instance exported it.
        inProcess = refer(Back.class, "injvm://127.0.0.1", "sleep");
    }

    /** The filters of the other family are turned off, e.g. "-houndProvider" for the span family. */
    private String filterOff(String side) {
        // A "-" name removes that filter: "span" drops the hound filters, e.g. "-houndConsumer",
        // and any other family drops "-spanConsumer".
        return ("span".equals(family) ? "-hound" : "-span") + side;
    }

    private <T> void export(Class<T> type, T impl, ProtocolConfig protocol) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(application);
        // No registry: consumers connect straight to the URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(impl);
        service.setFilter(filterOff("Provider"));
        service.setParameters(parameters);
        service.export();
    }

    private <T> T refer(Class<T> type, String url, String slowMethod) {
        MethodConfig method = new MethodConfig();
        method.setName(slowMethod);
        method.setTimeout(300);
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(application);
        reference.setInterface(type);
        reference.setUrl(url);
        reference.setFilter(filterOff("Consumer"));
        reference.setParameters(parameters);
        reference.setMethods(Collections.singletonList(method));
        reference.setTimeout(3000);
        // A timed-out call is not repeated, so each test call reaches the provider once.
        reference.setRetries(0);
        return reference.get();
    }

    public static void main(String[] args) throws Exception {
        // checktimeout is on; the family is the first argument, "span" if none is given.
        TraceExample example = new TraceExample(args.length > 0 ? args[0] : "span", true);
        System.out.println("greet: " + example.front.greet("world"));
        try {
            example.front.fail("world");
        } catch (IllegalStateException e) {
            System.out.println("fail: " + e);
        }
        try {
            example.front.relay(1000);
        } catch (RpcException e) {
            System.out.println("relay: " + e.getCause());
        }
        // Gives the timeout scanner and the slow call time to finish before the JVM stops.
        Thread.sleep(1500);
        System.exit(0);
    }
}

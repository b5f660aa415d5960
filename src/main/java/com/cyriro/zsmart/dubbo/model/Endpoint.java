package com.cyriro.zsmart.dubbo.model;

import java.io.Serializable;

/**
 * The local address of the process that recorded an annotation.
 */
public class Endpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            ip;

    private int               port;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}

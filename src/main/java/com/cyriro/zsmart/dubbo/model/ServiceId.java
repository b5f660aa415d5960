package com.cyriro.zsmart.dubbo.model;

import java.io.Serializable;

/**
 * Names a Dubbo service: its interface, or "group/interface:version" when a group or version is set.
 */
public class ServiceId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String      serviceKey;

    /**
     * Stored as given; a null key is accepted and kept.
     */
    public ServiceId(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceKey() {
        return serviceKey;
    }
}

/*
 * Pairs a HostAndPort target with the java.net.Proxy to reach it through, returning both unchanged
 * from its accessors.
 */
package com.calvodex.dsp.casb.gateway.utils;

import java.net.Proxy;

public class HostPortAndProxy {

    HostAndPort hostAndPort;
    private Proxy proxy;

    public HostPortAndProxy(HostAndPort hostAndPort, Proxy proxy) {
        this.hostAndPort = hostAndPort;
        this.proxy = proxy;
    }
    
    /**
     * Builds the HostAndPort itself from host, port and protocol; a boxed port lets null reach
     * that constructor.
     */
    public HostPortAndProxy(String host, Integer port, String protocol, Proxy proxy) {
        this.hostAndPort = new HostAndPort(host, port, protocol);
        this.proxy = proxy;
    }
    
    public HostAndPort hostAndPort() {
        return hostAndPort;
    }
    
    public Proxy proxy() {
        return proxy;
    }
}

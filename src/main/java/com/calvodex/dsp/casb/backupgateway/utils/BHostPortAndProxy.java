/*
 * Pairs a target host and port with the Proxy used to reach it. The host and port can be built
 * from a ready BHostAndPort, from separate values, or from a split URL array.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

import java.net.Proxy;

/**
 * Does not override equals or hashCode, so map keys of this type match by identity.
 */
public class BHostPortAndProxy {
    
    BHostAndPort hostAndPort;
    private Proxy proxy;
    
    
    public BHostPortAndProxy(BHostAndPort hostAndPort,Proxy proxy){
        this.hostAndPort=hostAndPort;
        this.proxy=proxy;
    }
    
    public BHostPortAndProxy(String host,Integer port,String protocol, Proxy proxy){
        this.hostAndPort=new BHostAndPort(protocol,host,port);
        this.proxy=proxy;
    }
    
    /**
     * urlSplit needs at least three entries: protocol, host and a port in decimal digits; a
     * shorter array throws.
     */
    public BHostPortAndProxy(String[] urlSplit,Proxy proxy){
        this.hostAndPort=new BHostAndPort(urlSplit[0],urlSplit[1],Integer.parseInt(urlSplit[2]));
        this.proxy=proxy;
    }
    
    
    public BHostAndPort hostAndPort(){
        return hostAndPort;
    }
    
    public Proxy proxy(){
        return proxy;
    }
    
    
    
    
    
}

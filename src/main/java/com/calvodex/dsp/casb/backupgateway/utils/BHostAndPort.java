/*
 * Holds a protocol, host and port for one endpoint, with the protocol normalised to end in "://".
 */
package com.calvodex.dsp.casb.backupgateway.utils;

public class BHostAndPort{
    
    private String protocol;
    private String host;
    private int port;
    
    

  public BHostAndPort(String protocol,String host, int port) {
    this.host = host;
    this.port = port;
    if(!protocol.endsWith("://")){
        protocol=protocol+"://";
    }
    this.protocol=protocol;
  }

  public String host(){
        return host;
  }
  
  public int port(){
        return port;
  }
  
  public String protocol(){
	  return protocol;
  }
  

  @Override
  public String toString() {
    return protocol+host+":"+port;
  }
  
  /**
   * Host and port without the scheme, as used in an HTTP CONNECT request line.
   */
  public String toStringForCONNECT() {
    return host+":"+port;
  }
  
}

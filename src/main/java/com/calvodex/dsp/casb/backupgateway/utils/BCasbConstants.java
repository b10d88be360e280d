/*
 * Shared names for the gateway: pipeline handler names, a connect timeout, property keys, the
 * accepted PROXY_TYPE values and the fixed PAC location for auto mode.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

public class BCasbConstants {
    
    public static final String HTTP_CODEC="HTTPCODEC";
    public static final String BASE_HANDLER= "BASEHANDLER";
    public static final String EXCEPTION_HANDLER="EXCEPTIONHANDLER";
    public static final int HTTPS_CONNECT_TIME_OUT = 120;
            
    /**
     * Keys read from the agent properties file.
     */
    public static final String PROXY_PORT="PROXY_PORT";
    public static final String PROXY_TYPE="PROXY_TYPE";
    public static final String PROXY_VALUE="PROXY_VALUE";
    
    /**
     * Lower-case values that BAgentProperty.getProxyType matches exactly.
     */
    public static final String NO_PROXY="no_proxy";
    public static final String IP_PROXY="ip_proxy";
    public static final String PAC_PROXY="pac_proxy";
    public static final String AUTO_PROXY="auto_proxy";
    public static final String AUTO_PROXY_SOURCE="http://wpad/wpad.dat";
    
}

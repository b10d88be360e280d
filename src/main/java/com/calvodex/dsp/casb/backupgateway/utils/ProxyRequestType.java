/*
 * Marks a proxied request as plain HTTP or HTTPS.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

public enum ProxyRequestType {
    
    HTTP,         
    HTTPS
    
}

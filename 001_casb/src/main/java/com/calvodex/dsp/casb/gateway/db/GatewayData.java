/*
 * Defines the field keys of a gateway log record and writes values into a JSONObject under a key
 * that depends on the deployment mode. Each constant has an on-prem name and a cloud name, and
 * both default to the constant's own name when not given. toString picks one of them using
 * AgentProperty.conf().isZcp() and caches the choice. putInToJsn drops null and blank string
 * values, lowercases string values in ZCP mode, and stores the rest under that cached key.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.conf.AgentProperty;

import org.json.JSONObject;

public enum GatewayData {
    CHANNEL_ID, CLIENT_HOST_IP, CLIENT_HOST_NAME, WS_HOST, IS_SSL, IS_SSL_INTERCEPTED, REQUEST_URI,
    REQUEST_PROTOCOL_VERSION, REQUEST_HEADERS, REQUEST_HEADERS_HOST, REQUEST_HEADERS_CONTENT_RANGE,
    RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_AS_TEXT, RESPONSE_PROTOCOL_VERSION, RESPONSE_HEADERS,RESPONSE_HEADERS_CON_DIS, RESPONSE_HEADERS_CONTENT_TYPE,
    TIME_REQUEST_IN, TIME_REQUEST_OUT, TIME_RESPONSE_IN, TIME_RESPONSE_OUT,
    UPLOAD_SIZE, DOWNLOAD_SIZE, TOTAL_SIZE,
    CONNECT_URI, CONNECT_TIME_REQUEST_IN,
    TIME_LOGGED, SERVER_FAILURE_REASON, IS_AUTHORIZED,IS_BANNED, REQUEST_HEADERS_USER_AGENT_PARSED,
    DOMAIN_REPUTATION, DOMAIN_PRIMARY_CATEGORY, URL_CATEGORY, DOMAIN_CATEGORIES, TAGGEDFILTER, THREAT,HOSTID, TIME, HOSTTYPE,
    _zl_timestamp, MESSAGE,LOG_UUID,SOURCE,VENDOR,CLOUD_APP,
    /**
     * The cloud key is the upper-cased literal, so ALIAS is written as "ALIAS" on-prem and as
     * "HOSTNAME" in ZCP mode.
     */
    ALIAS("ALIAS", "hostname".toUpperCase()),
    CLIENT_FAILURE_REASON("CLIENT_FAILURE_REASON", "failurereason".toUpperCase()),
    DOMAIN_HASH("DOMAIN_HASH", "application_hash".toUpperCase()),
    REQUEST_HEADERS_CONTENT_TYPE("REQUEST_HEADERS_CONTENT_TYPE", "content_type".toUpperCase()),
    REQUEST_HEADERS_USER_AGENT("REQUEST_HEADERS_USER_AGENT", "user_agent".toUpperCase()),
    REQUEST_METHOD("REQUEST_METHOD", "httpmethod".toUpperCase()),
    /**
     * The on-prem key "OriginatingTime" differs from the constant name, so JSON written on-prem
     * carries that key rather than "TIME_GENERATED".
     */
    TIME_GENERATED("OriginatingTime", "time_generated".toUpperCase()),
    TIME_LOGGING_END("TIME_LOGGING_END", "endtime".toUpperCase()),
    TIME_LOGGING_START("TIME_LOGGING_START", "starttime".toUpperCase()),
    UPLOADED_FILENAME("UPLOADED_FILENAME", "filename".toUpperCase()),
    CLUSTER;
    String onPrem;
    String cloud;
    /**
     * Read only in ZCP mode. Enum constants are single JVM-wide instances, so setIsStrField
     * changes the behaviour for every caller.
     */
    boolean isStrField = false;
    /**
     * Filled by the first toString call. After that, a change in isZcp no longer changes the key.
     */
    String finalized;

    GatewayData(){
    }
    GatewayData(String onPrem,String cloud){
        this.onPrem = onPrem;
        this.cloud = cloud;
    }
    /**
     * Constants built by the no-arg constructor leave onPrem null, so the first call fills it with
     * name().
     */
    public String onPrem(){
        if(onPrem == null){
            onPrem = super.name();
        }
        return onPrem;
    }

    public String cloud(){
        if(cloud == null){
            cloud = super.name();
        }
        return cloud;
    }

    public void setIsStrField(boolean isStrField){
        this.isStrField = isStrField;
    }

    public JSONObject putInToJsn(JSONObject json,Object inputVal){
        if(inputVal == null){
            return json;
        }
        // In ZCP mode the flag decides string handling, so a flagged Integer 5 is stored as the
        // string "5". Outside ZCP mode only real String instances are checked, and a non-string
        // value is stored unchanged.
        if((AgentProperty.conf().isZcp() && isStrField) || (!AgentProperty.conf().isZcp() && inputVal instanceof String)){
            String strVal = inputVal.toString();
            // A whitespace-only value such as "  " leaves the key absent instead of storing an
            // empty string.
            if(strVal.trim().isEmpty()){
                return json;
            }
            if(AgentProperty.conf().isZcp()){
                inputVal = strVal.toLowerCase();
            }
        }
        json.put(toString(),inputVal);
        return json;
    }
    public String toString(boolean isZcp){
        if(isZcp){
            return cloud();
        }else{
            return onPrem();
        }
    }
    @Override
    public String toString() {
        if(finalized == null){
            finalized = toString(AgentProperty.conf().isZcp());
        }
        return finalized;
    }
}

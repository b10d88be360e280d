/*
 * Names the fields of a gateway log record and writes values into a JSONObject under a key chosen
 * by deployment mode. Each constant carries an on-prem key and a cloud key. Constants built
 * without them fall back to name() for both, while the others differ: ALIAS is ALIAS on-prem and
 * HOSTNAME in cloud, and TIME_GENERATED is OriginatingTime on-prem. toString picks one key from
 * AgentProperty's isZcp flag, and putInToJsn uses that key.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.conf.AgentProperty;

import org.json.JSONObject;

public enum GatewayData {

    CHANNEL_ID, CLIENT_HOST_IP, CLIENT_HOST_NAME, WS_HOST, IS_SSL, IS_SSL_INTERCEPTED,
    REQUEST_URI, REQUEST_PROTOCOL_VERSION, REQUEST_HEADERS, REQUEST_HEADERS_HOST,
    REQUEST_HEADERS_CONTENT_RANGE, RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_AS_TEXT,
    RESPONSE_PROTOCOL_VERSION, RESPONSE_HEADERS, RESPONSE_HEADERS_CON_DIS, RESPONSE_HEADERS_CONTENT_TYPE,
    TIME_REQUEST_IN, TIME_REQUEST_OUT, TIME_RESPONSE_IN, TIME_RESPONSE_OUT, UPLOAD_SIZE, DOWNLOAD_SIZE,
    TOTAL_SIZE, CONNECT_URI, CONNECT_TIME_REQUEST_IN, TIME_LOGGED, SERVER_FAILURE_REASON, IS_AUTHORIZED,
    IS_BANNED, REQUEST_HEADERS_USER_AGENT_PARSED, REQUEST_HEADERS_REFERER, DOMAIN_REPUTATION,
    DOMAIN_PRIMARY_CATEGORY, URL_CATEGORY, DOMAIN_CATEGORIES, TAGGEDFILTER,
    THREAT,HOSTID, TIME, HOSTTYPE, _zl_timestamp, MESSAGE, LOG_UUID, SOURCE, VENDOR, CLOUD_APP,
    ALIAS("ALIAS", "hostname".toUpperCase()), CLIENT_FAILURE_REASON("CLIENT_FAILURE_REASON", "failurereason".toUpperCase()), DOMAIN_HASH("DOMAIN_HASH", "application_hash".toUpperCase()),
    REQUEST_HEADERS_CONTENT_TYPE("REQUEST_HEADERS_CONTENT_TYPE", "content_type".toUpperCase()), REQUEST_HEADERS_USER_AGENT("REQUEST_HEADERS_USER_AGENT", "user_agent".toUpperCase()),
    REQUEST_METHOD("REQUEST_METHOD", "httpmethod".toUpperCase()), TIME_GENERATED("OriginatingTime", "time_generated".toUpperCase()), TIME_LOGGING_END("TIME_LOGGING_END", "endtime".toUpperCase()),
    TIME_LOGGING_START("TIME_LOGGING_START", "starttime".toUpperCase()), UPLOADED_FILENAME("UPLOADED_FILENAME", "filename".toUpperCase()), CLUSTER, POLICY_CATEGORY,
    CP_FILE_SIZE("CP_FILE_SIZE", "cp_file_size".toUpperCase()),
    FILE_TAGS("FILE_TAGS", "file_tags".toUpperCase()),;

    String onPrem;
    String cloud;
    boolean isStrField = false;
    /**
     * Holds the key from the first toString() call, so a later change to the isZcp setting does
     * not change it.
     */
    String finalized;

    GatewayData() {
    }

    GatewayData(String onPrem, String cloud) {
        this.onPrem = onPrem;
        this.cloud = cloud;
    }

    /**
     * For constants built with the no-argument constructor this fills in name() on first use, and
     * cloud() does the same.
     */
    public String onPrem() {
        if (onPrem == null) {
            onPrem = super.name();
        }
        return onPrem;
    }

    public String cloud() {
        if (cloud == null) {
            cloud = super.name();
        }
        return cloud;
    }

    /**
     * Enum constants are single shared instances, so setting this flag affects every caller that
     * uses the constant.
     */
    public void setIsStrField(boolean isStrField) {
        this.isStrField = isStrField;
    }

    /**
     * Null values are skipped. In ZCP mode only constants flagged as string fields are checked,
     * and their text is lowercased. Elsewhere any String value is checked but kept unchanged. A
     * blank string such as "  " adds nothing, while "ABC" in ZCP mode is stored as "abc".
     */
    public JSONObject putInToJsn(JSONObject json, Object val) {
        if (val == null) {
            return json;
        }
        if ((AgentProperty.conf().isZcp() && isStrField)||(!AgentProperty.conf().isZcp() && val instanceof String)) {
            String strVal = val.toString();
            if (strVal.trim().isEmpty()) {
                return json;
            }
            if (AgentProperty.conf().isZcp()) {
                val = strVal.toLowerCase();
            }
        }
        json.put(toString(), val);
        return json;
    }

    @Override
    public String toString(){
        if(finalized == null){
            finalized = toString(AgentProperty.conf().isZcp());
        }
        return finalized;
    }

    public String toString(boolean isZcp) {
        if (isZcp) {
            return cloud();
        } else {
            return onPrem();
        }
    }
}

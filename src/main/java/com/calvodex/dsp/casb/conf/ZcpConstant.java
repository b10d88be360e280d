/*
 * Names the JSON keys that ZcpAgentProperty reads from the agent requirements object.
 */
package com.calvodex.dsp.casb.conf;

public class ZcpConstant {

    /**
     * Private so the holder of constants is never instantiated.
     */
    private ZcpConstant() {

    }

    /**
     * Same text as the literal used in setAgentRequirements for the domain list.
     */
    public static final String DMS_DOMAIN_LIST = "DMS_DOMAIN_LIST";
    public static final String PRD_ID = "PRD_ID";
    public static final String UDS_URL = "UDS_URL";
    public static final String ENCAPIKEY = "ENCAPIKEY";
    /**
     * Lookups are case-sensitive, so these lowercase hyphenated keys must match the source
     * exactly.
     */
    public static final String X_SERVICE = "x-service";

    public static final String X_STREAMMODE = "x-streammode";
    public static final String HOSTID = "HOSTID";
    public static final String HOSTTYPE = "HOSTTYPE";
    public static final String CONFIG_ID = "CONFIG_ID";
    /**
     * Required: setDeploymentMode uses getString on this key.
     */
    public static final String DEP_MODE = "DEP_MODE";

    public static final String SOURCE = "SOURCE";
    public static final String DMS_CLUSTER = "DMS_CLUSTER";
    public static final String DEFAULT_LONG_DATA_FIELDS = "defaultLongDataFields";
    public static final String DEFAULT_INT_DATA_FIELDS = "defaultIntDataFields";
    public static final String DEFAULT_STR_DATA_FIELDS = "defaultStrDataFields";
}

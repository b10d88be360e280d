/*
 * Maps each agent status code to a numeric id, a priority and a severity. Constants carry a Long
 * code grouped by range (gateway, agent, proxy and sync, as the inline comments mark). The static
 * lookups scan values() linearly to turn a raw code back into its severity or priority, and fall
 * back to defaults for codes that no constant holds. Every constant has priority 1.
 */
package com.calvodex.dsp.casb.constants.enumeration;

/**
 * Enums for AdsStatusCodes
 */
public enum CasbAdsStatusCodes {

    SUCCESS(0l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    /* Agent initialization */
    WAITING_FROM_GATEWAY(600001l, 1, CasbAdsStatusCodesSeverity.WARNING),
    WAITING_TO_GATEWAY(600002l, 1, CasbAdsStatusCodesSeverity.WARNING),
    WAITING_FOR_INIT_SYNC(600003l, 1, CasbAdsStatusCodesSeverity.WARNING),
    WAITING_FOR_HTTP_TRAFFIC(600004l, 1, CasbAdsStatusCodesSeverity.WARNING),

    /* B-Gateway errors */
    GATEWAY_VERSION_MISMATCH(600005l, 1, CasbAdsStatusCodesSeverity.ERROR),
    GATEWAY_DISABLED(600007l, 1, CasbAdsStatusCodesSeverity.WARNING),
    GATEWAY_DOWN(600008l, 1, CasbAdsStatusCodesSeverity.ERROR),
    GATEWAY_VERSION_MISMATCH_SYNC_BLOCKED(600009l, 1, CasbAdsStatusCodesSeverity.ERROR),
    /**
     * Declared out of numeric order (600006 comes after 600009). Lookups compare values, so
     * declaration order only affects values() and ordinal order.
     */
    GATEWAY_COMMUNICATION_FAILURE_ERROR(600006l, 1, CasbAdsStatusCodesSeverity.ERROR),
    GATEWAY_COMMUNICATION_FAILURE_WARNING(600010l, 1, CasbAdsStatusCodesSeverity.WARNING),
    GATEWAY_ENABLED(600011l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    GATEWAY_DELETED(600012l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    GATEWAY_CREATED(600013l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    NO_SERVERS_CONFIGURED(600015l, 1, CasbAdsStatusCodesSeverity.WARNING),
    GATEWAY_SERVER_CLUSTER_CHANGE(600016l, 1, CasbAdsStatusCodesSeverity.SUCCESS),

    /* Agent errors */
    AGENT_STARTED(600101l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    AGENT_STOPPED(600102l, 1, CasbAdsStatusCodesSeverity.WARNING),
    AGENT_TCP_PORT_UNAVAILABLE(600103l, 1, CasbAdsStatusCodesSeverity.ERROR),
    AGENT_INSTALLATION_KEY_REGENERATED(600104l, 1, CasbAdsStatusCodesSeverity.ERROR),
    DISK_SPACE_LOW(600105l, 1, CasbAdsStatusCodesSeverity.ERROR),
    AGENT_UNINSTALLED_BGATEWAY_DELETED(600106l, 1, CasbAdsStatusCodesSeverity.WARNING),
    AGENT_UNINSTALLED_BGATEWAY_NOT_DELETED(600107l, 1, CasbAdsStatusCodesSeverity.WARNING),
    DISK_SPACE_AVAILABLE(600108l, 1, CasbAdsStatusCodesSeverity.SUCCESS),

    /* Proxy server errors */
    PROXY_SERVER_STARTED(600201l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    PROXY_STARTUP_ERR(600202l, 1, CasbAdsStatusCodesSeverity.ERROR),
    PROXY_SERVER_STOPPED(600203l, 1, CasbAdsStatusCodesSeverity.WARNING),
    PROXY_SERVER_PORT_UNAVAILABLE(600204l, 1, CasbAdsStatusCodesSeverity.ERROR),
    PROXY_SERVER_FILES_MISSING_OR_CORRUPTED(600205l, 1, CasbAdsStatusCodesSeverity.ERROR),
    PROXY_SERVER_PROXY_CHAIN_FAILURE(600206l, 1, CasbAdsStatusCodesSeverity.ERROR),
    PROXY_SERVER_PAC_SCRIPT_INVALID(600207l, 1, CasbAdsStatusCodesSeverity.ERROR),
    PROXY_SERVER_UNABLE_TO_DOWNLOAD_PAC_SCRIPT(600208l, 1, CasbAdsStatusCodesSeverity.ERROR),


    /* Sync errors */
    SYNC_ERROR(600301l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_CA(600302l, 1, CasbAdsStatusCodesSeverity.ERROR),    // Certificate Authority
    SYNC_ERROR_CK(600303l, 1, CasbAdsStatusCodesSeverity.ERROR),    // CA Key
    SYNC_ERROR_AA(600304l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_AB(600305l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_PROXY_CHAIN_FAILURE(600306l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_PAC_SCRIPT_INVALID(600307l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_UNABLE_TO_DOWNLOAD_PAC_SCRIPT(600308l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_RESTART_REQ_FROM_SERVER(600309l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_SUCCESS(600310l, 1, CasbAdsStatusCodesSeverity.SUCCESS),
    SYNC_ERROR_POLICY_1(600311l, 1, CasbAdsStatusCodesSeverity.ERROR),
    SYNC_ERROR_POLICY_2(600312l, 1, CasbAdsStatusCodesSeverity.ERROR),

    /**
     * Its code, 65535, lies outside the 600xxx ranges the other constants use. Its severity,
     * ERROR, matches the default that getSeverity gives for unknown codes.
     */
    UNDEFINED_ERROR(65535l, 1, CasbAdsStatusCodesSeverity.ERROR),
    WARNING(699998l, 1, CasbAdsStatusCodesSeverity.WARNING);

    /**
     * This is a boxed Long. Lookups compare it with equals, so two Long objects holding the same
     * value match even outside the small-value cache.
     */
    Long adsStatusCode;
    Integer priority;
    CasbAdsStatusCodesSeverity severity;

    CasbAdsStatusCodes(Long adsStatusCode, Integer priority, CasbAdsStatusCodesSeverity severity) {
        this.adsStatusCode = adsStatusCode;
        this.severity = severity;
        this.priority = priority;
    }

    /**
     * Exposes the raw code; for example, GATEWAY_DOWN.id() is 600008L.
     */
    public Long id(){
        return adsStatusCode;
    }

    /**
     * Scans every constant linearly; since all codes are distinct, the first match is the only
     * one. For example, 600105 yields ERROR through DISK_SPACE_LOW.
     */
    public static CasbAdsStatusCodesSeverity getSeverity(Long adsStatusCode){
        for(CasbAdsStatusCodes statusCode : CasbAdsStatusCodes.values()){
            if(statusCode.adsStatusCode.equals(adsStatusCode)){
                return statusCode.severity;
            }
        }
        // An unknown or null code is treated as ERROR, so an unrecognised status is never reported
        // as success.
        return CasbAdsStatusCodesSeverity.ERROR;
    }

    /**
     * Uses the same scan as getSeverity; with every constant at priority 1, any known code returns
     * 1.
     */
    public static Integer getPriority(Long adsStatusCode){
        for(CasbAdsStatusCodes statusCode : CasbAdsStatusCodes.values()){
            if(statusCode.adsStatusCode.equals(adsStatusCode)){
                return statusCode.priority;
            }
        }
        // Unknown or null codes give 0, which is below the priority of every defined constant.
        return 0;
    }
}

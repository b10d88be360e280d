/*
 * Names JVM system properties the agent cares about and logs their current values between banner
 * lines.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum CustomSysProps {
    HTTP_AUTH_DISABLED_SCHEMES("jdk.http.auth.tunneling.disabledSchemes"),
    HTTP_RETRY_POST("sun.net.http.retryPost");

    private static final Logger LOGGER = Logger.getLogger(CustomSysProps.class.getSimpleName());

    private String key;

    CustomSysProps(String sysPropKey) {
        key = sysPropKey;
    }

    public String key() {
        return key;
    }

    /**
     * Logs each key with the result of System.getProperty, which is null for an unset property;
     * the {0} and {1} placeholders take the Object[] entries in order.
     */
    public static void logCustomSysProps() {
        LOGGER.log(Level.INFO, "|========================================|");
        for(CustomSysProps customSysProps : CustomSysProps.values()) {
            LOGGER.log(Level.INFO, "{0} = {1}", new Object[]{customSysProps.key(), System.getProperty(customSysProps.key())});
        }
        LOGGER.log(Level.INFO, "|========================================|");
    }
}

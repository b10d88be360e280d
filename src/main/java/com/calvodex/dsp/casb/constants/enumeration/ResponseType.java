/*
 * Enumerates three response kinds, CONF_UID, CONF_JSON and CONF_FILE, with no behaviour.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum ResponseType {
    CONF_UID,
    CONF_JSON,
    CONF_FILE
}

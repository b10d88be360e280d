/*
 * Lists the kinds of configuration sync; getType matches names exactly and case-sensitively,
 * returning null for unknown or null input.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum  CasbSyncType {
    GENERAL,
    CA_CONF,
    CA_FILE,
    CK,
    AA,
    AB,
    THREAT,
    POLICY_1,
    POLICY_2,;

    public static CasbSyncType getType(String type) {
        for(CasbSyncType confType : values()) {
            if(confType.name().equals(type)){
                return confType;
            }
        }
        return null;
    }
}

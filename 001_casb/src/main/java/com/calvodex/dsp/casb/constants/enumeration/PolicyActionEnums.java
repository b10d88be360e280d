/*
 * Names the actions a policy can take, with a lowercase key form and a case-insensitive lookup by
 * name.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum PolicyActionEnums {
    BLOCK,
    PARSE_FILE_NAME,
    TAG_REQUEST_AS,
    TAG_FILE_UPLOAD,
    SWITCH_THREAD_GROUP,
    LOGIN_CONTROL,
    MESSAGE_CONTROL,
    MAIL_CONTROL,
    TAG_FILE_DOWNLOAD;

    public String key() {
        return name().toLowerCase();
    }

    public static PolicyActionEnums getAction(String policyActionStr) {
        for(PolicyActionEnums policyAction : values()) {
            if(policyAction.name().equalsIgnoreCase(policyActionStr)) {
                return policyAction;
            }
        }
        // Returns null rather than throwing when no action name matches, including for null input.
        return null;
    }
}

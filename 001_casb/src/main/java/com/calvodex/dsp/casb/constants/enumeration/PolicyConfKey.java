/*
 * Lists the keys of a policy configuration; key() gives the lowercase form, and getKey maps a
 * string back case-insensitively, rejecting unknown names.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum PolicyConfKey {

    POLICY,
    DOMAIN_FILTER,
    REQUEST_FILTER,
    REQUEST_CONTENT_FILTER,
    RESPONSE_FILTER,
    RESPONSE_CONTENT_FILTER,
    ACTIONS_LIST,
    ACTION,
    DIRECT,
    GROUP,
    CONDITION,
    OPERATION_TYPE,
    OPERATION,
    FIELDNAME,
    FIELDVALUE,
    NAME,
    CUSTOMER_POLICY_NAME,
    VALUE,
    ACTION_PARAM,
    IS_ENABLED,
    IS_NULL_ALLOWED,
    ;

    public String key() {
        return name().toLowerCase();
    }

    public static PolicyConfKey getKey(String confKey) throws Exception {
        for(PolicyConfKey enumValue : values()) {
            if(enumValue.name().equalsIgnoreCase(confKey)) {
                return enumValue;
            }
        }
        // An unknown or null key throws a checked Exception that callers must handle, whereas the
        // action lookup returns null instead.
        throw new Exception("Invalid Policy Conf Key : "+confKey);
    }
}

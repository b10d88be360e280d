/*
 * Names the value types a policy filter operation can use and maps text onto them.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum PolicyFilterOperationType {
    STRING,
    LONG,
    ;

    /**
     * Matches constant names ignoring case, so "long" gives LONG; null or unknown text throws a
     * checked Exception.
     */
    public static PolicyFilterOperationType getKey(String operationType) throws Exception {
        for(PolicyFilterOperationType enumValue : values()){
            if(enumValue.name().equalsIgnoreCase(operationType)){
                return enumValue;
            }
        }
        throw new Exception("Invalid Policy Filter Opertaion Type : " + operationType);
    }
}

package com.calvodex.dsp.casb.constants.enumeration;

/**
 * Values of the mitm conf tag (MITM from the server): 0 intercepts no TLS, 1 intercepts all hosts
 * but the excluded ones, 2 asks each host.
 */
public enum MITMTypes {
    DISABLE(0),
    ENABLE(1),
    MIXED(2);

    public final int value;

    MITMTypes(int value) {
        this.value = value;
    }
}

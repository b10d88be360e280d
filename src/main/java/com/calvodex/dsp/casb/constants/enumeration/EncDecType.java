/*
 * Enumerates a single kind, STATIC_ENC, with no fields or behaviour.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum EncDecType {

    STATIC_ENC
    ;
}

package com.calvodex.dsp.casb.constants.enumeration;

/**
 * Severity of a CasbAdsStatusCodes constant.
 */
public enum CasbAdsStatusCodesSeverity {
    SUCCESS,
    WARNING,
    ERROR
}

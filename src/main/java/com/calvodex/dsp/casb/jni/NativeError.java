package com.calvodex.dsp.casb.jni;

/**
 * Filled by the native library: a null error code means the call succeeded.
 */
public class NativeError {
    private Integer errorCode = null;
    private String errorMessage = null;

    public Integer getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "NativeError [errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
    }
}

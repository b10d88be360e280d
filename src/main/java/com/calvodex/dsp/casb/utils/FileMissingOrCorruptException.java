package com.calvodex.dsp.casb.utils;

/**
 * A conf file the gateway needs (keystore, mapdb, policy) is missing or cannot be loaded.
 */
public class FileMissingOrCorruptException extends Exception {

    public FileMissingOrCorruptException(String message) {
        super(message);
    }
}

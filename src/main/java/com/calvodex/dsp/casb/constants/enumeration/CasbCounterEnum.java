/*
 * Names the counters kept by the counter classes, each with a display label that toString returns
 * with " -Counter" appended.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CasbCounterEnum {
    TEMP_FILE_READER("TempReader"),
    TEMP_FILE_WRITER("TempWriter"),
    CONFSYNC_COMM_FAIL("ConfSync Failure"),
    CONFSYNC_RESTART("ConfSync Restart"),
    LOG_UPLOAD_FAIL("LogUpload Failure"),

    LOGUUID_COUNTER("LogUUID Unique");   //Unique No

    String name;
    private CasbCounterEnum(String name){
        // For example, LOG_UPLOAD_FAIL prints as "LogUpload Failure -Counter", while name() still
        // gives "LOG_UPLOAD_FAIL".
        this.name = name + " -Counter";
    }

    @Override
    public String toString() {
        return name;
    }
}

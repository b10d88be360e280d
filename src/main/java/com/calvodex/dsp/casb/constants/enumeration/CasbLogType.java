/*
 * Gives the log name and temp-file prefix for raw and upload logs.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.conf.AgentProperty;

public enum CasbLogType {
    RAW("casbraw", "casb_"),
    UPLOAD("log360", "upload_");

    private String logName;
    private String tempPrefix;

    CasbLogType(String logName, String tempPrefix){
        this.logName = logName;
        this.tempPrefix = tempPrefix;
        // Evaluated once when the enum loads, so AgentProperty must be configured first. When
        // isZcp holds, RAW also reports log360.
        if(AgentProperty.conf().isZcp()) {
            this.logName = "log360";
        }
    }

    public String logName() {
        return logName;
    }

    public String tempPrefix() {
        return tempPrefix;
    }
}

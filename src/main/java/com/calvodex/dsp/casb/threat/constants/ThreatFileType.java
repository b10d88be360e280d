package com.calvodex.dsp.casb.threat.constants;

/*
    Type of Threat feeds: a full copy or an update.
 */
public enum ThreatFileType
{
    FULL,      // Full DB feeds.
    /**
     * A partial feed, as opposed to the complete FULL copy.
     */
    UPDATE;
}

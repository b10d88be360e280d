package com.calvodex.dsp.casb.threat.constants;

/*
    Threat Feed Type tells what the threat feed contains.

    URL - Threat feeds concerning urls
 */
public enum ThreatFeedType
{
    /**
     * Also used as the key for the current feed version set at startup.
     */
    URL;
}

/*
 * Runs one threat feed check. It polls the feed only when the configuration says advanced threat
 * is purchased, then reloads the agent properties, logging any exception instead of throwing it.
 */
package com.calvodex.dsp.casb.manage;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.threat.data.ThreatFeedPoll;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatFeedMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ThreatFeedMonitor.class.getName());

    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "{0} - Threat Feed Monitor - started", ThreatFeedMonitor.class.getSimpleName());
            // The feed is polled (and its audit enabled) only where advanced threat is purchased.
            if (AgentProperty.conf().isAdvancedThreatPurchased()) {
                ThreatFeedPoll.startPoll();
            }
            LOGGER.log(Level.INFO, "{0} - Threat Feed Monitor - completed", ThreatFeedMonitor.class.getSimpleName());
            // The reload runs whether or not a poll happened, but it is skipped when startPoll
            // throws.
            AgentProperty.initialize();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0} - Threat Feed Monitor - Error while monitoring - Reason : {1}", new Object[]{ThreatFeedMonitor.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
        }
    }
}

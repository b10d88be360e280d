/*
 * Holds static settings for the threat-feed service: the base URL, from which endpoint URIs are
 * built by appending fixed paths, and the refresh token used by ConnectionUtils. It also reads the
 * feed type and version fields from the agent configuration into a shared map, writes them back to
 * the configuration XML, and sets the ata flag there. Failures while reading or writing are logged
 * and not thrown.
 */
package com.calvodex.dsp.casb.threat.utils;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatUtils {
    private static final Logger LOGGER = Logger.getLogger(ThreatUtils.class.getName());
    /**
     * One static map, shared by all callers and refilled by each getThreatFeeds call.
     */
    public static HashMap<String, String> threatFeeds = new HashMap<>();

    public static String threatOAuthToken;

    public static String threatFeedsURL;

    public static String getThreatAuthToken() {
        return threatOAuthToken;
    }

    public static void setThreatAuthToken(String token) {
        threatOAuthToken = token;
    }

    public static void setThreatFeedsURL(String url) {
        threatFeedsURL = url;
    }

    public static String getThreatURI() {
        // String concatenation turns an unset base URL into "null" followed by the path.
        return threatFeedsURL + "/getThreatAnalyticsFeedUpdates";
    }

    public static String getThreatTokenURI() {
        return threatFeedsURL + "/getAccessToken";
    }

    public static String getThreatDynamicURI() {
        return threatFeedsURL + "/getThreatAnalyticsDynamicData";
    }


    public static HashMap<String, String> getThreatFeeds() {
        // Each call overwrites the three keys and returns the same map; if a read throws partway,
        // earlier keys hold the new values and later keys keep their previous ones.
        try {
            threatFeeds.put("feed_type", AgentProperty.conf().getThreatFeedsType());
            threatFeeds.put("feed_version", AgentProperty.conf().getThreatFeedsVersion());
            threatFeeds.put("feed_current_full_version", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while reading threatfeeds version");
        }
        return threatFeeds;
    }

    public static void setThreatFeeds(HashMap<String, String> urlFeedRow) {
        try {
            // The three fields are updated in the configuration XML and written back in one
            // writeToXml call; any failure is only logged, so the caller cannot tell whether the
            // write happened.
            XmlModifier xmlUpdater = new XmlModifier(CasbPath.conf_xml);
            xmlUpdater.initDoc().findRoot();
            xmlUpdater.update("feed_type", urlFeedRow.get("feed_type"));
            xmlUpdater.update("feed_version", urlFeedRow.get("feed_version"));
            xmlUpdater.update("feed_current_full_version", urlFeedRow.get("feed_current_full_version"));
            xmlUpdater.writeToXml();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while updating threatfeeds version");
            e.printStackTrace();
        }
    }

    public static void enableATAAudit() {
        try {
            XmlModifier xmlUpdater = new XmlModifier(CasbPath.conf_xml);
            xmlUpdater.initDoc().findRoot();
            // Sets the ata flag to true in the configuration XML.
            xmlUpdater.update("ata", true);
            xmlUpdater.writeToXml();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while enabling ata audit");
            e.printStackTrace();
        }
    }
}

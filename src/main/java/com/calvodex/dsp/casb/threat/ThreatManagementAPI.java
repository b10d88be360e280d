/*
 * Builds a JSON threat record for a URL from the local threat store. getThreatDataFor reduces the
 * URL to a host with extractDomain. When advanced threat is purchased, it hashes each candidate
 * host with getURLHash and asks getReputationForURLHash for a reputation, cutting the leftmost
 * label with trimDomain after each miss. The first host with a reputation fills the record with
 * its categories; if none matches or the feature is off, a default record marked not found is
 * built from the whole URL.
 */
package com.calvodex.dsp.casb.threat;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;
import com.calvodex.dsp.casb.threat.enumaration.ThreatAnlyticsEnum;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatManagementAPI {

    private static final Logger LOGGER = Logger.getLogger(ThreatManagementAPI.class.getName());

    /**
     * Drops everything up to and including the first dot, so "a.b.com" becomes "b.com"; with no
     * dot, indexOf gives -1 and substring(0) returns the string unchanged.
     */
    private static String trimDomain(String domain)
    {
        int dotIndex = domain.indexOf(".");

        domain = domain.substring(dotIndex+1);
        return domain;
    }

    //http://bbc.news.omg.com/content/y
    private static String extractDomain(String url)
    {
        String domain = url;
        String splitStr [] = domain.split("://");
        if(splitStr.length > 1)
        {
            domain = splitStr[1]; //bbc.news.omg.com/content/y
        }
        //remove path from the domain
        domain = domain.split("/")[0]; //bbc.news.omg.com
        //remove port from the domain
        domain = domain.split(":")[0];
        return domain;
    }

    public static JSONObject getThreatDataFor(String url)
    {

        JSONObject threatData = new JSONObject();

        try {
            String nextDomain = extractDomain(url);

            if (AgentProperty.conf().isAdvancedThreatPurchased()) {

                // Tries the host and then each parent, stopping once a match fills threatData or
                // the next candidate has no dot; for "a.b.com" the lookups are "a.b.com" and
                // "b.com", so the bare top-level label "com" is never looked up.
                do {
                    String currentDomain = nextDomain;

                    String urlHash = ThreatManagementAPI.getURLHash(currentDomain);

                    // A null reputation means the hash has no entry, which sends the loop on to
                    // the parent domain.
                    Integer reputaion = ThreatManagementAPI.getReputationForURLHash(urlHash);

                    if (reputaion != null) {
                        JSONArray categories = ThreatManagementAPI.getCategoryIDsForURLHash(urlHash);
                        // The first category is taken as primary; a hash with none gets -1, as for
                        // missing data below.
                        int primaryCategory = categories.length() > 0 ? categories.getInt(0) : -1;
                        String category_name = primaryCategory == -1 ? "Unknown Category" : ThreatManagementAPI.getStringForCategoryID(String.valueOf(primaryCategory));
                        threatData.put(ThreatAnlyticsEnum.URL_HASH.name(), urlHash);
                        threatData.put(ThreatAnlyticsEnum.ORIGINAL_URL.name(), url);
                        threatData.put(ThreatAnlyticsEnum.TRIMMED_URL.name(), currentDomain);
                        threatData.put(ThreatAnlyticsEnum.DOMAIN_REPUTATION.name(), reputaion);
                        threatData.put(ThreatAnlyticsEnum.DOMAIN_PRIMARY_CATEGORY.name(), primaryCategory);
                        threatData.put(ThreatAnlyticsEnum.URL_CATEGORY.name(), category_name);
                        JSONArray domain_categories = new JSONArray();
                        HashSet<Integer> domainCategorySet = new HashSet<>();

                        // Each category ID is turned into a name for DOMAIN_CATEGORIES and kept as
                        // an integer in the set, so a repeated ID gives a repeated name but one
                        // set entry.
                        for (int i = 0; i < categories.length(); i++) {
                            domain_categories.put(ThreatManagementAPI.getStringForCategoryID(String.valueOf(categories.getInt(i))));
                            domainCategorySet.add(categories.getInt(i));
                        }
                        threatData.put(ThreatAnlyticsEnum.DOMAIN_CATEGORIES.name(), domain_categories.toString());
                        // Put as an Object so the set is kept as it is (Session.getDomainCategories
                        // reads it back as a Set); the Collection overload would make a JSONArray.
                        threatData.put(ThreatAnlyticsEnum.DOMAIN_CATEGORY_AS_SET.name(), (Object) domainCategorySet);

                        threatData.put(ThreatAnlyticsEnum.IS_FOUND_DATA.name(), true);
                        LOGGER.log(Level.FINE, "Trimmed URL : {0} , Oiginal URL : {1}", new Object[]{currentDomain, url});

                    } else {
                        //next iteration
                        nextDomain = trimDomain(currentDomain);
                    }

                } while (threatData.isEmpty() && nextDomain.contains("."));

            }
            // Reached when nothing matched or the feature is off; here the hash covers the full
            // URL rather than a host, TRIMMED_URL holds the full URL, and DOMAIN_CATEGORY_AS_SET
            // is left unset.
            if (threatData.isEmpty()) {
                {
                    threatData.put(ThreatAnlyticsEnum.URL_HASH.name(), ThreatManagementAPI.getURLHash(url));
                    threatData.put(ThreatAnlyticsEnum.ORIGINAL_URL.name(), url);
                    threatData.put(ThreatAnlyticsEnum.TRIMMED_URL.name(), url);
                    threatData.put(ThreatAnlyticsEnum.DOMAIN_REPUTATION.name(), -1);
                    threatData.put(ThreatAnlyticsEnum.DOMAIN_PRIMARY_CATEGORY.name(), -1);
                    threatData.put(ThreatAnlyticsEnum.URL_CATEGORY.name(), "Unknown Category");
                    threatData.put(ThreatAnlyticsEnum.DOMAIN_CATEGORIES.name(), "UNKNOWN_CATEGORY");
                    threatData.put(ThreatAnlyticsEnum.IS_FOUND_DATA.name(), false);

                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException ends the lookup and the record is returned as built so far, which
            // may be empty or partly filled.
            LOGGER.log(Level.INFO, "Exception in getting threat feeds", e);

        }

        return threatData;
    }


    public static String getURLHash(String url)
    {
        // Store keys are the uppercase hex MD5 of the string given, so callers must pass the same
        // host text that the store was keyed on.
        String urlHash = DigestUtils.md5Hex(url.getBytes());
        return urlHash.toUpperCase();
    }

    public static String getStringForCategoryID(String categoryID)
            throws JSONException
    {
        return MapDBThreatContent.getCategoryNameForID(categoryID);
    }

    public static JSONArray getCategoryIDsForURLHash(String urlHash)
    {
        return MapDBThreatContent.getCategoryIDsForURLHash(urlHash);
    }

    public static Integer getReputationForURLHash(String urlHash)
    {
        String reputaion = MapDBThreatContent.getReputationForURLHash(urlHash);
        // Null passes through for a missing entry; a stored value is parsed as a decimal integer.
        return reputaion == null ? null : Integer.parseInt(reputaion);
    }

}

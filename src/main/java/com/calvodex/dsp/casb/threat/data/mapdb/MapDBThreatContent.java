/*
 * Keeps an in-memory index of MapDB maps grouped by full feed version, used to write threat feed
 * records and read URL lookups. Each version id "TA_<version>" maps tree names to store maps,
 * opened lazily from MapDBThreatStore under "TA_<version>_<tree>". add writes into the version it
 * is given, while contains and the getters read the version last set for URL feeds. If a store map
 * fails with a closed-stream VolumeIOError or an IllegalAccessError, the map is reopened, the
 * operation is repeated once, and the cache entry is replaced. clear empties a whole version and
 * forgets it.
 */
package com.calvodex.dsp.casb.threat.data.mapdb;

import com.calvodex.dsp.casb.threat.constants.MapDBMapName;
import com.calvodex.dsp.casb.threat.constants.ThreatFeedType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.mapdb.DBException;

public class MapDBThreatContent {

    private static final Logger LOGGER = Logger.getLogger(MapDBThreatContent.class.getName());
    /**
     * Maps version id to tree name to store map. Both levels are ConcurrentHashMaps, so entries
     * can be replaced while other threads iterate or read.
     */
    private static final Map<String, Map<String, Map<String, String>>> THREAT_FEEDS = new ConcurrentHashMap<>();
    /**
     * Full version used by every read; only setCurrentVersion with the URL feed type changes it.
     */
    private static Long urlFullVersion;

    public static void setCurrentVersion(ThreatFeedType threatFeedType, Long fullVersion) {
        if (threatFeedType == ThreatFeedType.URL) {
            urlFullVersion = fullVersion;
        }
    }

    private static String getThreatFeedsVersionId(Long firstFullVersion) {
        return "TA_" + firstFullVersion;
    }

    /**
     * For version 100 and tree X this yields "TA_100_X", the name the store map is opened under.
     */
    private static String getThreatFeedsTreeName(Long firstFullVersion, String treeName) {
        return "TA_" + firstFullVersion + "_" + treeName;
    }

    private static Map<String, Map<String, String>> getThreatFeedsMap(String threatFeedsVersionId) {
        return THREAT_FEEDS.computeIfAbsent(threatFeedsVersionId, k -> new ConcurrentHashMap<>());
    }

    private static Map<String, String> getThreatFeedsContent(Map<String, Map<String, String>> threatFeedsMap, String treeName, String dataType) {
        // A store map is cached under the short tree name only when the store returns one. A null
        // result is returned uncached, so the next call asks the store again.
        Map<String, String> threatFeedsContent = threatFeedsMap.get(treeName);
        if (threatFeedsContent == null) {
            threatFeedsContent = MapDBThreatStore.getThreatStore().getThreatMapTA(dataType);
            if (threatFeedsContent != null) {
                threatFeedsMap.put(treeName, threatFeedsContent);
            }
        }
        return threatFeedsContent;
    }

    public static void add(Long fullVersion, MapDBMapName mapDBMapName, String key, String value) {
        // Null values are ignored rather than stored.
        if(value != null) {          
            String treeName = mapDBMapName.toString();
            String threatFeedsVersionId = getThreatFeedsVersionId(fullVersion);
            String threatFeedsTreeName = getThreatFeedsTreeName(fullVersion, treeName);
            Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
            Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
            try {
                threatFeedsContent.put(key, value);
            } catch (DBException.VolumeIOError e) {
                // Only a VolumeIOError whose cause is an IOException with the message "Stream
                // Closed" is retried; any other is rethrown.
                if (e.getCause() != null && e.getCause() instanceof IOException
                        && "Stream Closed".equals(e.getCause().getMessage())) {
                    // Repeats the write on a newly opened map, and the cache then points at that
                    // map instead of the failed one.
                    Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                    freshContent.put(key, value);
                    threatFeedsMap.put(treeName, freshContent);
                } else {
                    throw e;
                }
            }catch(IllegalAccessError e){
                // store closed; reopen the map and retry
                Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                freshContent.put(key, value);
                threatFeedsMap.put(treeName, freshContent);
            }
        }
    }

    public static boolean contains(ThreatFeedType threatFeedType, MapDBMapName mapDBMapName, String key) {
        String treeName = mapDBMapName.toString();
        // Reads use urlFullVersion rather than a version passed in, so lookups follow whichever
        // full version setCurrentVersion last selected.
        String threatFeedsVersionId = getThreatFeedsVersionId(urlFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(urlFullVersion, treeName);
        Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
        Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
        try {
            return threatFeedsContent.containsKey(key);
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException) {
                if ("Stream Closed".equals(e.getCause().getMessage())) {
                    // store closed; reopen the map and retry
                    Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                    threatFeedsMap.put(treeName, freshContent);
                    return freshContent.containsKey(key);
                }
            }
            // Reached for other VolumeIOErrors, including IOExceptions with a different message.
            throw e;
        }catch(IllegalAccessError e){
                // store closed; reopen the map and retry
                Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                threatFeedsMap.put(treeName, freshContent);
                return freshContent.containsKey(key);
        }
    }

    private static String getValueFromThreatFeeds(ThreatFeedType threatFeedType, MapDBMapName mapDBMapName, String key) {
        String treeName = mapDBMapName.toString();
        String threatFeedsVersionId = getThreatFeedsVersionId(urlFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(urlFullVersion, treeName);
        Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
        Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
        try {
            // Returns null when the key has no entry in the current version.
            return threatFeedsContent.get(key);
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException) {
                if ("Stream Closed".equals(e.getCause().getMessage())) {
                    // store closed; reopen the map and retry
                    Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                    threatFeedsMap.put(treeName, freshContent);
                    return freshContent.get(key);
                }
            }
            throw e;
        }catch(IllegalAccessError e){
                // store closed; reopen the map and retry
                Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                threatFeedsMap.put(treeName, freshContent);
                return freshContent.get(key);
        }
    }

    /*
    Clears all maps stored for the given full version and forgets that version.
     */
    public static void clear(Long oldFullVersion) {
        String threatFeedsVersionId = getThreatFeedsVersionId(oldFullVersion);
        Map<String, Map<String, String>> taThreatContent = THREAT_FEEDS.get(threatFeedsVersionId);

        if (taThreatContent != null) {
            for (Map.Entry<String, Map<String, String>> entry : taThreatContent.entrySet()) {
                String threatFeedsTreeName = getThreatFeedsTreeName(oldFullVersion, entry.getKey());
                Map<String, String> ThreatContent = entry.getValue();
                if (ThreatContent != null) {
                    // Counts the size before clearing. If the retry path runs, the reopened map's
                    // entries are cleared without being counted again.
                    MapDBThreatStore.getThreatStore().incrementClearedEntries(ThreatContent.size());
                    try {
                        ThreatContent.clear();
                    } catch (DBException.VolumeIOError e) {
                        if (e.getCause() != null && e.getCause() instanceof IOException
                                && "Stream Closed".equals(e.getCause().getMessage())) {
                            Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                            // the reopened map still holds the stored entries
                            freshContent.clear();
                            // Replacing the entry during iteration is allowed, because the inner
                            // map is a ConcurrentHashMap created in getThreatFeedsMap.
                            taThreatContent.put(entry.getKey(), freshContent);
                        }
                        else{
                            throw e;  
                        }
                    }catch(IllegalAccessError e){
                            Map<String, String> freshContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                            // the reopened map still holds the stored entries
                            freshContent.clear();
                            taThreatContent.put(entry.getKey(), freshContent);
                    }
                }
            }
            // The version id is dropped after clearing, so a later add for the same version starts
            // a fresh index and reopens the store maps.
            THREAT_FEEDS.remove(threatFeedsVersionId);
        }
    }

    public static JSONArray getCategoryIDsForURLHash(String urlHash) {
        String categoryIDs = getValueFromThreatFeeds(ThreatFeedType.URL, MapDBMapName.URLHASH_CATEGORY_IDS, urlHash);
        JSONArray categJsonArray = new JSONArray();
        // Always returns an array: empty when the hash is unknown, and also empty, with a log
        // entry, when the stored text is not valid JSON.
        if (categoryIDs != null) {
            try {
                categJsonArray = new JSONArray(categoryIDs);
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Error while getting category id for url", e);
            }

        }
        return categJsonArray;
    }

    public static String getReputationForURLHash(String urlHash) {
        return getValueFromThreatFeeds(ThreatFeedType.URL, MapDBMapName.URLHASH_REPUTATION, urlHash);
    }

    public static String getCategoryNameForID(String cateogryID) {
        // Returns the value given for this key in the feed header's _MAPPINGS, stored as a string,
        // or null when absent.
        return getValueFromThreatFeeds(ThreatFeedType.URL, MapDBMapName.CATEGORY_MAPPINGS, cateogryID);
    }

}

/*
 * Keeps two static maps shared by all threads: one maps each group to its list of correlation
 * entries, the other maps each upload id to its blacklist expiry time. An entry is found by a
 * linear scan of its group's list, added to a list created on first use, and removed one at a
 * time. Each entry stamps its last access so that readyToPurge can compare its idle time with
 * CORR_ENTRY_TTL.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.schedule.PurgeCorrelationEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Correlates the requests of one chunked upload: per group, one entry per upload id, holding the
 * shadow file all chunks are written to. Finished or expired upload ids are blacklisted until
 * their expiry time.
 */
public class ShadowFileCorrMatcher {

    /**
     * Lists are CopyOnWriteArrayList, so getEntry can iterate while another thread adds or removes
     * entries.
     */
    public static final Map<String, List<ShadowFileCorrMatcherEntry>> shadowFileCorrMap = new ConcurrentHashMap<>();

    private static final Map<String, Long> blackList = new ConcurrentHashMap<>();

    /**
     * Returns the first entry in the group whose uploadID equals the given one, or null when the
     * group has no list or no such entry.
     */
    public static ShadowFileCorrMatcherEntry getEntry(String group, String uploadID) {
        List<ShadowFileCorrMatcherEntry> corrList = shadowFileCorrMap.get(group);
        if (corrList != null) {
            for (ShadowFileCorrMatcherEntry corrEntry : corrList) {
                if (corrEntry.uploadID.equals(uploadID)) {
                    return corrEntry;
                }
            }
        }
        return null;
    }

    public static ShadowFileCorrMatcherEntry addEntry(String group, String uploadID, ShadowFile shadowFile) {
        ShadowFileCorrMatcherEntry corrEntry = new ShadowFileCorrMatcherEntry(group, uploadID, shadowFile);
        // computeIfAbsent creates the list atomically, so two first entries for one group land in
        // the same list. Duplicate upload ids are not checked, and getEntry then returns the
        // earliest one.
        shadowFileCorrMap.computeIfAbsent(group, key -> new CopyOnWriteArrayList<>()).add(corrEntry);
        return corrEntry;
    }

    public static void removeFromList(ShadowFileCorrMatcherEntry corrEntry) {
        List<ShadowFileCorrMatcherEntry> corrList = shadowFileCorrMap.get(corrEntry.group);
        if (corrList != null) {
            // An emptied list stays in the map under its group.
            corrList.remove(corrEntry);
        }
    }

    /**
     * The value is the expiry time in milliseconds.
     */
    public static void addToBlackList(String uploadID) {
        // isBlackListed checks only the key's presence, and the stored expiry time is read through
        // getBlackList.
        blackList.put(uploadID, System.currentTimeMillis() + PurgeCorrelationEntry.BLACKLIST_TTL);
    }

    public static boolean isBlackListed(String uploadID) {
        return blackList.containsKey(uploadID);
    }

    public static Map<String, Long> getBlackList() {
        return blackList;
    }

    public static class ShadowFileCorrMatcherEntry {
        public final String group;
        public final String uploadID;
        public final ShadowFile shadowFile;
        /**
         * ShadowFileManager overwrites this on every access with the action's READY_TO_MERGE
         * result.
         */
        public volatile boolean readyToMerge = false;
        private volatile long lastAccessed = System.currentTimeMillis();

        ShadowFileCorrMatcherEntry(String group, String uploadID, ShadowFile shadowFile) {
            this.group = group;
            this.uploadID = uploadID;
            this.shadowFile = shadowFile;
        }

        public void markAccessed() {
            lastAccessed = System.currentTimeMillis();
        }

        /**
         * For example, with a TTL of 60000 and a last access at 1000, this turns true once the
         * clock passes 61000, since the check is strictly greater.
         */
        public boolean readyToPurge() {
            return System.currentTimeMillis() - lastAccessed > PurgeCorrelationEntry.CORR_ENTRY_TTL;
        }
    }
}

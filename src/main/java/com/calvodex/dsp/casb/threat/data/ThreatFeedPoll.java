/*
 * Polls a remote threat feed service for each feed type. For each one it downloads and applies
 * successive update files until the service stops answering with status "0". A static fair lock
 * and a flag allow one poll at a time: startPoll checks the flag, poll checks again and sets it
 * under the lock, and the finally block clears it. For each update, downloadMeta fetches metadata
 * for the stored feed_version, downloadUpdate fetches and joins the numbered part files,
 * ThreatFeedsProcessor stores the records, and updateMeta saves the new versions. A full file also
 * switches MapDBThreatContent to the new full version and clears the previous one.
 */
package com.calvodex.dsp.casb.threat.data;

import com.calvodex.dsp.casb.threat.constants.ThreatConstants;
import com.calvodex.dsp.casb.threat.constants.ThreatFeedType;
import com.calvodex.dsp.casb.threat.constants.ThreatFileType;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatStore;
import com.calvodex.dsp.casb.threat.utils.ConnectionUtils;
import com.calvodex.dsp.casb.threat.utils.HttpUtils;
import com.calvodex.dsp.casb.threat.utils.ThreatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ThreatFeedPoll {

    private static final Logger LOGGER = Logger.getLogger(ThreatFeedPoll.class.getName());
    /**
     * Fair lock that guards only the check-and-set of isPollRunning in poll; the downloads and
     * processing run outside it.
     */
    private static final ReentrantLock LOCK_OBJ = new ReentrantLock(true);
    /**
     * Metadata from the latest response. downloadUpdate and updateMeta read it, so downloadMeta
     * must refresh it before they are called.
     */
    private JSONObject meta;
    /**
     * Saved version settings loaded by init. feed_version is sent with each metadata request, and
     * feed_current_full_version selects the version that deltas are stored under. Both are parsed
     * with Long.parseLong, so a missing or non-numeric value fails the poll.
     */
    private HashMap<String, String> urlFeedMap;
    /**
     * Holds the downloaded part files and the joined file; it is emptied and deleted at the end of
     * every poll.
     */
    private File tempFolder = ThreatConstants.getThreatFeedsTempDirectory();
    private static Boolean isPollRunning = false;

    public static boolean isPollRunning() {
        return isPollRunning;
    }

    private static boolean canStartPoll() {
        if (isPollRunning) {
            LOGGER.log(Level.WARNING, "ThreatFeedPoll : Already in Progress");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * Runs a poll only if no other poll is in progress.
     *
     */
    public static ThreatFeedPoll startPoll() {
        // Stays null when a poll is already running, so callers must check the result.
        ThreatFeedPoll feedPoll = null;
        if (canStartPoll()) {
            feedPoll = new ThreatFeedPoll();
            feedPoll.poll();
            // Enable after threat feed poll has run. 
            ThreatUtils.enableATAAudit();
        }
        return feedPoll;
    }

    /**
     * Loads the stored threat feed versions
     */
    private void init() throws Exception {
        urlFeedMap = ThreatUtils.getThreatFeeds();
    }

    private void poll() {
        LOCK_OBJ.lock();
        try {
            // Repeats the canStartPoll check while holding the lock, because two callers can both
            // pass the unlocked check before either sets the flag.
            if (isPollRunning) {
                LOGGER.log(Level.WARNING, "ThreatFeedPoll : Already in Progress");
                return;
            }
            isPollRunning = true;
        } finally {
            LOCK_OBJ.unlock();
        }

        try {
            init();
            for (ThreatFeedType feedType : ThreatFeedType.values()) {

                // The token is read again for each feed type. An empty token ends the whole poll,
                // so later feed types are not polled, but the finally block still runs.
                String token = ThreatUtils.getThreatAuthToken();
                if (token == null || token.trim().isEmpty()) {
                    LOGGER.log(Level.WARNING, "ThreatFeedPoll : Empty Access Token");
                    return;
                }
                meta = downloadMeta(feedType);
                // keep downloading while newer versions are available
                do {
                    // "TA103" and unknown codes end the loop, because the while condition only
                    // continues on "0". A "0" means an update file is available at meta's Version.
                    switch (meta.get("STATUS_CODE").toString()) {
                        case "TA103":
                            LOGGER.log(Level.INFO, "ThreatFeeds are upto date ");
                            break;

                        case "0":
                            File updateFile = downloadUpdate(feedType);
                            LOGGER.log(Level.INFO, "ThreatFeeds update downloaded successfully:{0} ", meta.optLong("Version"));
                            boolean isFullFile = ThreatFileType.FULL.name().equals(meta.get("FileType").toString());
                            // A full file becomes its own storage version, while a delta is stored
                            // under the current full version. Example: with current full version
                            // 100, a delta 106 is stored under 100, while a full file 200 is
                            // stored under 200.
                            ThreatFeedsProcessor.processFile(updateFile, isFullFile ? meta.getLong("Version") : Long.parseLong(urlFeedMap.get("feed_current_full_version")));
                            LOGGER.log(Level.INFO, "ThreatFeeds update processed successfully:{0} ", meta.optLong("Version"));
                            // Read before updateMeta, which overwrites feed_current_full_version
                            // for a full file, so the old version can still be cleared afterwards.
                            long oldFullVersion = Long.parseLong(urlFeedMap.get("feed_current_full_version"));
                            updateMeta(feedType);
                            if (isFullFile) {
                                updateSet(feedType, oldFullVersion);
                            }
                            // Requests metadata again with the new feed_version, so any further
                            // pending update is fetched in the same poll.
                            meta = downloadMeta(feedType);
                            break;
                        default:
                            LOGGER.log(Level.INFO, "Unhandled status code for threatfeeds");
                            break;
                    }
                } while ("0".equals(meta.get("STATUS_CODE").toString()));
            }
        } catch (Exception e) {
            // Any failure, such as a failed HTTP call or a malformed file, is logged here and
            // skips the remaining feed types.
            LOGGER.log(Level.SEVERE, "Exception: ", e);
        } finally {
            // Commits whatever records were stored, even when the poll failed partway.
            MapDBThreatStore.getThreatStore().commitMapDBStore();
            isPollRunning = false;
            // Deletes only direct children; the folder itself is then removed, and File.delete
            // succeeds on a directory only once it is empty.
            File[] tempFiles = tempFolder.listFiles();
            if (tempFiles != null) {
                for (File tempFile : tempFiles) {
                    tempFile.delete();
                }
            }
            tempFolder.delete();
        }
    }

    private void updateMeta(ThreatFeedType threatFeedType) throws Exception {
        // feed_version always moves to the downloaded Version, but feed_current_full_version moves
        // only for a full file. Both are then saved through ThreatUtils.
        boolean isFullFile = ThreatFileType.FULL.name().equals(meta.get("FileType").toString());
        urlFeedMap.put("feed_version", String.valueOf(meta.getLong("Version")));
        if (isFullFile) {
            urlFeedMap.put("feed_current_full_version", String.valueOf(meta.getLong("Version")));
        }
        ThreatUtils.setThreatFeeds(urlFeedMap);

    }

    private JSONObject downloadMeta(ThreatFeedType feedType) throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("Version", Long.parseLong(urlFeedMap.get("feed_version")));
        parameters.put("FeedType", feedType.name());
        HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatUtils.getThreatURI(), "POST");
        client.addParam("PARAMETERS", parameters.toString());
        HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(client);
        // A non-success HTTP result becomes an exception, which aborts the poll through the catch
        // in poll.
        if (httpResult.isSuccess()) {
            return (new JSONObject(httpResult.getContent()));

        }
        throw new Exception("Feeds Server connection failed with status: " + httpResult.getStatus());
    }

    private File downloadUpdate(ThreatFeedType feedType) throws Exception {
        String fileName = meta.get("FileName").toString();
        // Parts are requested with zero-based PartNumber values and saved as fileName_i, while the
        // logged part number is one-based. Example: PartsCount 3 saves name_0, name_1 and name_2.
        int partsCount = meta.getInt("PartsCount");

        for (int i = 0; i < partsCount; i++) {
            int part = i + 1;
            LOGGER.log(Level.INFO, "ThreatFeedPoll : Downloading Part Files - {0}", part);
            JSONObject parameters = new JSONObject();
            parameters.put("Version", meta.getLong("Version"));
            parameters.put("FeedType", feedType.name());
            parameters.put("PartNumber", i);

            HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatUtils.getThreatURI(), "POST");
            client.addParam("PARAMETERS", parameters.toString());
            // The response body is written to a file in tempFolder rather than returned as
            // content.
            HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(client.fileResponse(tempFolder, fileName + "_" + i));
            if (!httpResult.isSuccess()) {
                throw new Exception("Feeds Server connection failed with status: " + httpResult.getStatus());
            }
        }
        LOGGER.log(Level.INFO, "ThreatFeedPoll : Merging Part Files");
        return joinParts(fileName, partsCount);
    }

    /**
     * Concatenates the part files in numeric order into one file named fileName. With zero parts
     * the result is an empty file, and a missing part raises an IOException.
     */
    private File joinParts(String fileName, int partsCount) throws IOException {
        File updateFile = new File(tempFolder, fileName);
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(updateFile))) {
            for (int i = 0; i < partsCount; i++) {
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(tempFolder, fileName + "_" + i)));) {
                    IOUtils.copy(bufferedInputStream, bufferedOutputStream);
                }
            }
        }
        return updateFile;
    }

    private void updateSet(ThreatFeedType threatFeedType, Long oldFullVersion) throws Exception {
        // Points URL lookups at the new full version before deleting the maps of the old one, so
        // reads switch to the new data before the old data is cleared.
        MapDBThreatContent.setCurrentVersion(threatFeedType, Long.parseLong(urlFeedMap.get("feed_current_full_version")));
        MapDBThreatContent.clear(oldFullVersion);
    }
}

/*
 * Cleans up shadow-file upload state each time run() is called, in a fixed order: correlationPurge
 * removes entries that report readyToPurge from the shared ShadowFileCorrMatcher map and
 * blacklists their upload IDs, while collecting the files still held by live entries; files in the
 * temp and final folders that are neither held nor younger than ORPHAN_FILES_TTL are then deleted;
 * last, expired blacklist entries are dropped.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.schedule;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileCorrMatcher;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurgeCorrelationEntry implements Runnable {


    private final static Logger LOGGER = Logger.getLogger(PurgeCorrelationEntry.class.getName());
    /**
     * Each TTL here is 3 * 60 * 1000 = 180,000 ms.
     */
    public final static long CORR_ENTRY_TTL = 3 * 60 * 1000; // 3 Mins
    public final static long ORPHAN_FILES_TTL = 3 * 60 * 1000; //3 mins
    public static final long BLACKLIST_TTL = 3 * 60 * 1000; //MS; 3 Mins

    File tempFolder = new File(CasbPath.shadowFilesTempFolder);
    File finalFolder = new File(CasbPath.shadowFilesFinalFolder);


    /**
     * Deletes everything listed in both folders, whatever its age and whether or not an entry uses
     * it.
     */
    public PurgeCorrelationEntry() {
        // Remove every leftover file from both folders on startup

        orphanFilesPurge(tempFolder.listFiles());
        orphanFilesPurge(finalFolder.listFiles());
    }

    @Override
    public void run() {

        //Correlation Entry Purge

        ArrayList<File> tempFilesInUse = new ArrayList<>();
        ArrayList<File> finalFilesInUse = new ArrayList<>();

        // Must run before the filters are built, since it fills the lists that protect the files
        // of live entries.
        correlationPurge(tempFilesInUse, finalFilesInUse);

        //Orphan Files Purge

        File[] tempFileList = tempFolder.listFiles(getFilter(tempFilesInUse));
        File[] finalFileList = finalFolder.listFiles(getFilter(finalFilesInUse));


        orphanFilesPurge(tempFileList);
        orphanFilesPurge(finalFileList);


        blackListPurge();


    }


    public void correlationPurge(ArrayList<File> tempFilesInUse, ArrayList<File> finalFilesInUse) {
        for (String groupName : ShadowFileCorrMatcher.shadowFileCorrMap.keySet()) {
            List<ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry> corrList = ShadowFileCorrMatcher.shadowFileCorrMap.get(groupName);

            int startCount = corrList.size();
            for (int i = 0; i < corrList.size(); i++) {
                try {
                    ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry corrEntry = corrList.get(i);
                    boolean readyToPurge = corrEntry.readyToPurge();

                    if (readyToPurge) {
                        // remove(Object) drops the first equal element, and i-- keeps the index on
                        // the element that shifted into this slot. Removal comes first, so a
                        // failing purge still leaves the entry removed and is only logged.
                        corrList.remove(corrEntry);
                        i--;
                        ShadowFileCorrMatcher.addToBlackList(corrEntry.uploadID);
                        corrEntry.shadowFile.purge();
                        LOGGER.log(Level.SEVERE, "ShadowFileCorrMatcher - Correlation Entry Removed {0}",corrEntry.shadowFile.getFileName());

                    } else {
                        // Only surviving entries protect files; the files of purged entries fall
                        // to the orphan pass.
                        tempFilesInUse.addAll(corrEntry.shadowFile.rawUploadTempFileManager.getAllTempFiles());
                        finalFilesInUse.add(corrEntry.shadowFile.rawUploadTempFileManager.getFinalFile());
                    }
                } catch (Exception e) {
                    // An exception ends this entry alone; the entries after it are still listed.
                    LOGGER.log(Level.SEVERE, "ShadowFileCorrMatcher - Error while removing CorrEntry", e);
                }
            }

            int endCount = corrList.size();
            if (endCount < startCount)
                LOGGER.log(Level.SEVERE, "ShadowFileCorrMatcher Updated -> {0} removed", startCount - endCount);
        }
    }

    /**
     * Uses List.contains, so File.equals compares paths as written. Example: a file with
     * lastModified 1,000,000 becomes eligible once now passes 1,180,000.
     */
    private FileFilter getFilter(ArrayList<File> filesInUse) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean unusedFile = !filesInUse.contains(file);
                boolean ttlExpired = file.lastModified() + ORPHAN_FILES_TTL < System.currentTimeMillis();
                return unusedFile && ttlExpired;
            }
        };
    }

    /**
     * Any IOException from Files.delete, such as one for a non-empty directory, is logged at INFO
     * and the loop moves on to the next file.
     */
    private void orphanFilesPurge(File[] filesToDelete) {
        // listFiles() yields null when the folder is missing or unreadable
        if (filesToDelete == null) {
            return;
        }
        for (File file : filesToDelete) {

            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "ShadowFileCorrMatcher - Error while purging Orphan File {0} ", file.getName());
            }

        }
    }

    /**
     * Removes entries whose value is earlier than System.currentTimeMillis(); the logged count is
     * the drop in size across the call.
     */
    public void blackListPurge() {
        int startCount = ShadowFileCorrMatcher.getBlackList().size();
        ShadowFileCorrMatcher.getBlackList().entrySet().removeIf(entry -> entry.getValue() < System.currentTimeMillis());
        int removedCount = startCount - ShadowFileCorrMatcher.getBlackList().size();
        if (removedCount > 0) {
            LOGGER.log(Level.INFO, "ShadowFileCorrMatcher Blacklist updated - {0} removed", removedCount);
        }
    }

}

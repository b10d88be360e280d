/*
 * Opens, creates, checks and compacts MapDB files for the threat store, which first calls
 * checkAndResolveCorptn and then openMapDBFile or createMapDB. The check opens the file without a
 * file lock and, if the header checksum is broken, rewrites it by reopening with the checksum
 * bypassed and committing. When os.arch contains "64", files are opened memory-mapped, and
 * compaction then closes the mapped database before compacting through a fresh plain file
 * database.
 */
package com.calvodex.dsp.casb.threat.data.mapdb;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

public class MapDBUtil {

    private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());

    private static boolean is64BitMachine() {
        String arch = System.getProperty("os.arch");
        // Matching on the substring "64" makes values such as "amd64" or "aarch64" count as
        // 64-bit, while "x86" does not.
        return arch != null && arch.contains("64");
    }

    public static void commitAndCompactMapDBStore(DB store, String file) {
        // The memory-mapped database is committed and closed first, and compaction runs on a newly
        // opened plain file database, which is then closed. Either branch leaves the store closed.
        if (is64BitMachine()) {
            if (!store.isClosed()) {
                store.commit();
                store.close();
                DB temp_forCompact = DBMaker.fileDB(file).make();
                temp_forCompact.getStore().compact();
                temp_forCompact.close();
            }
        } else {
            if (!store.isClosed()) {
                store.commit();
                store.getStore().compact();
                store.close();
            }
        }
    }



    /**
     * Returns true when the file is consistent or was recovered. If it is not, an existing file is
     * renamed to the backup path, unless a backup already exists. The result is then whether the
     * path is now free; for example, a corrupt file with a backup already present yields false.
     */
    public static boolean checkAndResolveCorptn(File currentFile, File corruptFileBackup) {
        if (!MapDBUtil.checkMapDBConsistency(currentFile)) {
            if (currentFile.exists() && !corruptFileBackup.exists()) {
                if (!currentFile.renameTo(corruptFileBackup)) {
                    LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[]{currentFile, corruptFileBackup});
                    currentFile.deleteOnExit();
                }
            }
            return !currentFile.exists();
        }
        return true;
    }




    /**
     * Check MapDB store consistency.
     */
    private static boolean checkMapDBConsistency(File store) {
        try {
            DBMaker.Maker maker = DBMaker.fileDB(store);
            maker.fileLockDisable();
            // make() on a missing file creates it, so a file that did not exist passes this check
            // and exists afterwards.
            maker.make().close();
        } catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            return recoverFromCorruption(store);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
            return false;
        }
        return true;
    }

    private static boolean recoverFromCorruption(File store) {
        try {
            // Bypassing the header checksum lets the file open; the commit and close then write a
            // valid header.
            DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().make();
            mapDB.commit();
            mapDB.close();
            LOGGER.log(Level.INFO, "MapDB closed successfully.");
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    public static DB openMapDBFile(File requestedFile) {
        if (!requestedFile.exists())
            return null;
        return createOrOpenMapDBFile(requestedFile);
    }

    private static DB createOrOpenMapDBFile(File file) {
        if (is64BitMachine()) {
            // Memory-mapped access with the cleaner hack, so the mapping is released on close.
            return DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable().make();
        } else {
            return DBMaker.fileDB(file).make();
        }
    }

    public static DB createMapDB(File requestedFile) {
        if (requestedFile.exists())
            return null;
        return createOrOpenMapDBFile(requestedFile);
    }

}

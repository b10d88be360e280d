/*
 * Keeps one process-wide MapDB file database for threat data, opened when getThreatStore is first
 * called and committed and closed by a JVM shutdown hook. Each accessor takes commitCompactLock,
 * reopens the database if it is null or closed, and then creates or opens a named string set or
 * long or string tree map. Commit, close and compaction take the same lock, so a reopen never runs
 * alongside them. Because compaction closes the database, the next accessor call reopens it. A
 * separate atomic counter tallies cleared entries for callers.
 */
package com.calvodex.dsp.casb.threat.data.mapdb;

import com.calvodex.dsp.casb.threat.constants.ThreatConstants;

import java.io.File;
import java.io.IOException;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

public class MapDBThreatStore {
    /**
     * Volatile is needed for the double-checked locking in getThreatStore, so that another thread
     * never sees the reference before construction has finished.
     */
    private static volatile MapDBThreatStore threatContent; // Singleton Implementation
    private DB mapDB;
    /**
     * Serializes reopening with commit, close and compaction.
     */
    private final ReentrantLock commitCompactLock = new ReentrantLock();
    /**
     * Set true just before a thread starts waiting on commitCompactLock and false after it
     * releases it, so it reads true while any locked section is pending or running.
     */
    private final AtomicBoolean commitCompactLockState = new AtomicBoolean(false);
    /**
     * Counter kept only by callers through the increment and reset methods; it has no link to the
     * database contents.
     */
    private final AtomicLong clearedEntries = new AtomicLong(0);
    private final Logger logger = Logger.getLogger(MapDBThreatStore.class.getName());

    static {
        // At JVM exit the hook commits and closes the database; if no instance exists yet,
        // getThreatStore builds one first, which opens the file before it is closed.
        Thread shutDownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                MapDBThreatStore.getThreatStore().commitAndCloseMapDBStore();
            }
        }, MapDBThreatStore.class.getSimpleName() + " ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutDownHook);
    }

    public static MapDBThreatStore getThreatStore() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from both constructing it.
        if (threatContent == null) {
            synchronized (MapDBThreatStore.class) {
                if (threatContent == null) {
                    threatContent = new MapDBThreatStore();
                }
            }
        }
        return threatContent;
    }


    /*
     * Instantiates a new MapDB  store.
     *
     */
    private MapDBThreatStore() {
        createOrOpenMapdb();
    }

    /**
     * When the corruption check passes, the existing file is opened; otherwise createMapDB creates
     * one only when no file is at the path. Either call can leave mapDB null, which isMapDbClosed
     * reports as closed, so the next accessor tries again.
     */
    private void createOrOpenMapdb() {
        File dbFile = new File(ThreatConstants.getThreatStorePath());
        File dbBackupFile = new File(ThreatConstants.getThreatStoreBackupFilePath());
        if (MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile)) {
            mapDB = MapDBUtil.openMapDBFile(dbFile);
        } else {
            mapDB = MapDBUtil.createMapDB(dbFile);
        }
    }

    /**
     * A null database counts as closed, so accessors also retry after a failed open.
     */
    public boolean isMapDbClosed() {
        return mapDB == null || mapDB.isClosed();
    }

    public boolean exists(String treeName) {
        try {
            return mapDB.exists(treeName);
        } catch (IllegalAccessError e) {
            commitCompactLockState.set(true);
            commitCompactLock.lock();
            try {
                if (isMapDbClosed()) {
                    createOrOpenMapdb();
                }
            } finally {
                commitCompactLock.unlock();
                commitCompactLockState.set(false);
            }
            return mapDB.exists(treeName);
        } catch (NullPointerException e) {
            return false;
        }
    }

    Set<String> getThreatSet(String treeSetName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            // createOrOpen returns the existing named set or makes a new one with string elements.
            return mapDB.hashSet(treeSetName).serializer(Serializer.STRING).createOrOpen();
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    NavigableMap<Long, Long> getThreatMap(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            // Long-to-long tree map; valuesOutsideNodesEnable stores the values apart from the
            // B-tree nodes.
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    NavigableMap<Long, Long> getThreatMapTA1(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG).valueSerializer(Serializer.LONG).createOrOpen();
            } else {
                throw e;
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    NavigableMap<String, String> getThreatMapTA(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            // Same as getThreatMapTA1, but with string keys and values.
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING).valueSerializer(Serializer.STRING).createOrOpen();
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING).valueSerializer(Serializer.STRING).createOrOpen();

            } else {
                throw e;
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    public void commitMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            // Commit never reopens a closed database; it only skips a null one.
            if (mapDB != null) {
                mapDB.commit();
            } else {
                logger.log(Level.INFO, "Trying to commit null mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    public void commitAndCloseMapDBStore() {
        logger.log(Level.INFO, "Commit and close threatStore, shutdown started");
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (mapDB != null) {
                mapDB.commit();
                mapDB.close();
            } else {
                logger.log(Level.INFO, "Trying to commit and close empty mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    public void commitAndCompactMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (mapDB != null) {
                // Both branches of the utility close the database, so later accessor calls reopen
                // it.
                MapDBUtil.commitAndCompactMapDBStore(mapDB, ThreatConstants.getThreatStorePath());
            } else {
                logger.log(Level.INFO, "Trying to close empty mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    public void incrementClearedEntries(int size) {
        clearedEntries.addAndGet(size);
    }

    public void incrementClearedEntries() {
        clearedEntries.incrementAndGet();
    }

    public long getClearedEntries() {
        return clearedEntries.get();
    }

    public void resetClearedEntries() {
        // The previous count is returned by getAndSet but discarded.
        clearedEntries.getAndSet(0);
    }

    /**
     * True when no thread holds or waits for commitCompactLock. It takes no lock, so the answer may be
     * stale at once.
     */
    public boolean tryCommitCompactLock() {
        return !commitCompactLock.isLocked() && !commitCompactLock.hasQueuedThreads();
    }
}

/*
 * Runs one background thread that every five seconds spills buffered sessions into numbered .tmp
 * files whenever DataCollector.canDump says so, and drains the rest on shutdown. The static dump
 * methods name each file from an incrementing counter, so .tmp and .err files each get their own
 * rising sequence.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.CasbConstant;

import org.json.JSONArray;

/**
 * This DataDumper Only Dumps Data to Temp folder.
 * DataTransmitter reads the data files from Error folder separately.
 */
public class DumpDataToFile extends Thread {

    private static DumpDataToFile dumperINSTANCE = null;
    
    public static Boolean dumpToErr(JSONArray dataArray) {
        // The counter is incremented before the name is built, so a counter at 0 produces
        // casb_1.err first.
        String fileName = CasbConstant.FOLDER_ERR + "casb_" + Counters.count("ErrorWriter-Counter") + ".err";
        return FileHandler.writeToFile(fileName, dataArray);
    }
    
    public static void dumpToTemp(JSONArray dataArray) {
        String fileName = CasbConstant.FOLDER_TEMP + "casb_" + Counters.count("TempWriter-Counter") + ".tmp";
        FileHandler.writeToFile(fileName, dataArray);
    }
    
    public static synchronized void startDataDumper() {
        // A terminated thread cannot be started again, so a fresh instance replaces it.
        if (dumperINSTANCE == null || dumperINSTANCE.getState().equals(Thread.State.TERMINATED)) {
            dumperINSTANCE = new DumpDataToFile();
        }
        
        // Clearing the flag lets a start that follows a stop keep the same thread running if it
        // has not yet exited.
        dumperINSTANCE.shutDown = false;
        
        if(dumperINSTANCE.getState().equals(Thread.State.NEW)) {
            dumperINSTANCE.start();
        }
    }
    
    public static synchronized void stopDataDumper() {
        if (dumperINSTANCE != null) {
            dumperINSTANCE.shutDown = true;
            // The interrupt ends the five-second sleep early so the thread notices the flag
            // without waiting it out.
            dumperINSTANCE.interrupt();
        }
    }
    
    boolean shutDown = false;

    private DumpDataToFile() {
        super(DumpDataToFile.class.getSimpleName());
    }

    @Override
    public void run() {
        while (!shutDown) {
            waitForUpdate(5000);

            // Collect the data cached and dump to Temp Files.
            while (!shutDown && DataCollector.isNotEmpty() && DataCollector.canDump()) {
                // Each file holds the data of up to 101 sessions, per the loop in
                // getSessionASArray.
                JSONArray dataArray = DataCollector.getSessionASArray(100);
                dumpToTemp(dataArray);
            }
        }
        
        // Clear the Cached Data before Shutting down.
        while(DataCollector.isNotEmpty()) {
            // After shutdown every remaining session is written regardless of canDump.
            JSONArray dataArray = DataCollector.getSessionASArray(100);
            dumpToTemp(dataArray);
        }
    }

    public void waitForUpdate(long time) {
        try {
            // An interrupt only cuts the sleep short; callers re-check shutDown afterwards.
            Thread.sleep(time);
        } catch (InterruptedException ex) {

        }
    }
}

/*
 * Runs one delayed reconnect as a task on a single-thread executor. getInstance replaces both the
 * shared instance and the executor. execute submits whatever dmsReconnect holds at that moment, so
 * getInstance must come first. interruptReconnectThread shuts the executor down at once, which
 * interrupts a sleeping task.
 */
package com.calvodex.dsp.casb.conf.dms;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSReconnect extends Thread {

    private static final Logger LOGGER = Logger.getLogger("DMSLogger");
    /**
     * Held in seconds and converted in run. Changing it alters the reconnect delay.
     */
    private static int reconnectSleepTime = 1500;//seconds
    private static DMSClient dmsClient = null;
    private static DMSReconnect dmsReconnect;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized DMSReconnect getInstance() {
        dmsReconnect = new DMSReconnect();
        executor = Executors.newSingleThreadExecutor();
        return dmsReconnect;
    }

    public static void setDmsReconnect(DMSReconnect dmsReconnect) {
        DMSReconnect.dmsReconnect = dmsReconnect;
    }

    public static synchronized DMSReconnect getDmsReconnect() {
        return dmsReconnect;
    }

    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "[ WMS ] [ STARTING RECONNECT ] [ AGENT THREAD ] ");
            // 1500 × 1000 − 35000 = 1,465,000 ms, about 24 min 25 s of sleep before reconnecting.
            Thread.sleep((reconnectSleepTime * 1000) - 35000); //Seconds to millisecond converstion
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECTING ] [ AGENT ] ");
            dmsClient = DMSClient.getDmsClient();
            dmsClient.initializeConnectivity();
            // Setting the flag after a successful reconnect makes onDisconnect treat the following
            // disconnect as closing the older session.
            DMSStatusHandler.setAgentDisconnect(true);
        } catch (InterruptedException ex) {
            LOGGER.log(Level.INFO, "[ WMS ] [ INTERRUPTING ] [ AGENT ] [ RECONNECT THREAD ] ");
            // An interrupt means the reconnect was cancelled, so the flag is cleared and no
            // connection is attempted.
            DMSStatusHandler.setAgentDisconnect(false);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[ WMS ] [ ERROR ] [ OCCURED ] [ RECONNECT THREAD ] ");
            LOGGER.log(Level.INFO, e.getMessage());
        }
    }

    public synchronized void execute() {
        executor.execute(dmsReconnect);
    }

    public static synchronized void interruptReconnectThread() {
        // shutdownNow interrupts a running task, and the executor then rejects new tasks until
        // getInstance builds a fresh one.
        if (!executor.isTerminated()) {
            LOGGER.log(Level.INFO, "[ WMS ] [ CALLED ] [ INTERRUPTING ] [RECONNECT THREAD] ");
            executor.shutdownNow();
        }
    }
}

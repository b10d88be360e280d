/*
 * Runs at JVM shutdown and shuts down the client and server event loop groups, logging before and
 * after.
 */
package com.calvodex.dsp.casb.backupgateway.start;

import com.calvodex.dsp.casb.backupgateway.BProxyClient;
import com.calvodex.dsp.casb.backupgateway.BProxyServer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupShutdownHook extends Thread{
    
    private static final Logger LOGGER = Logger.getLogger("ShutDown");
    
    
    public BackupShutdownHook() {
        // Names the hook thread after the class, so it can be told apart in thread dumps.
        super(BackupShutdownHook.class.getSimpleName());
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "=== STOPPING ===");
        try {
            // Both calls share one try, so if the client shutdown throws, the server shutdown is
            // skipped and only the error is logged.
            BProxyClient.shutDownEventLoopGroup();
            BProxyServer.shutDownEventLoopGroup();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ShutDown error : ", e);
        }
        LOGGER.log(Level.INFO, "=== STOPPED ===");
    }
    
}

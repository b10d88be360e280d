/*
 * Starts the backup gateway. It registers the shutdown hook, builds the proxy chain from agent
 * properties, and sizes both event loop groups. It then gives the chain to the client and starts
 * the server on the configured port.
 */
package com.calvodex.dsp.casb.backupgateway.start;

import com.calvodex.dsp.casb.backupgateway.BProxyClient;
import com.calvodex.dsp.casb.backupgateway.BProxyServer;
import com.calvodex.dsp.casb.backupgateway.chain.BProxyChain;
import com.calvodex.dsp.casb.backupgateway.utils.BAgentProperty;
import com.calvodex.dsp.casb.backupgateway.utils.BLoggerExt;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StartAgent {

    static {
        try {
            new BLoggerExt().initializeLogging(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(StartAgent.class.getName());

    public static void setupAndStartProxy() throws Exception {

        // Registered before the event loop groups are created, so the hook exists for whatever is
        // set up afterwards.
        Runtime.getRuntime().addShutdownHook(new BackupShutdownHook());

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // For example, 8 processors give 80 threads, and the client and server groups each get
        // that count.
        int nThreads = availableProcessors * 10;

        BProxyChain proxyChain = new BProxyChain(BAgentProperty.getProxyType(), BAgentProperty.getProxyValue());

        BProxyClient.setupEventLoopGroup(nThreads);
        BProxyServer.setupEventLoopGroup(nThreads);
        BProxyClient.setupProxyChain(proxyChain);

        int port = BAgentProperty.getPort();
        LOGGER.log(Level.INFO, "Starting proxy in port {0} with proxychain config : {1}", new Object[]{port, proxyChain});

        new BProxyServer(port).startBackupProxyServer();
    }

    public static void main(String[] args) throws Exception {
        setupAndStartProxy();
    }

}

/*
 * JVM shutdown hook that stops the agent's components one after another and then reports the
 * stopped status to the server. All stop calls share one try block. An exception from one of them
 * is logged, and the calls after it are skipped. The status update sits outside the block, so it
 * runs either way.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;
import com.calvodex.dsp.casb.gateway.ssl.trust.TrustWarningHandler;
import com.calvodex.dsp.casb.utils.CasbScheduler;
import com.calvodex.dsp.casb.wgdata.DumpDataToServer;
import com.calvodex.dsp.casb.wgdata.FlowRequestManager;
import com.calvodex.dsp.casb.wgdata.TempFileMonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ShutDownProcessorHook extends Thread {

    private static final Logger LOGGER = Logger.getLogger("ShutDown");

    public ShutDownProcessorHook() {
        // The thread is named after the class so it can be picked out in logs and thread dumps.
        super(ShutDownProcessorHook.class.getSimpleName());
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "========================================");
        LOGGER.log(Level.INFO, "=================STOPING================");
        try {
            // The proxy gateway stops first and the shared CasbScheduler near the end, after the
            // components stopped before it.
            ProxyServer.stopGateway();
            DumpDataToServer.stopDataDispatcher();
            TempFileMonitor.getInstance().shutDownThread();
            FlowRequestManager.stopFlowRequestFileDumper();
            TcpServerBootstrap.bootStrap().server().stopServer();
            SyncManager.shutDownSyncThread();
            TrustWarningHandler.close();
            CasbScheduler.shutDown();
            FileClassifier.shutdownExifToolPool();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ShutDown error : ", e);
        }
        // This runs even when a stop call above threw.
        AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_STOPPED, "AGENT_STATUS");
        LOGGER.log(Level.INFO, "=================STOPED================");
        LOGGER.log(Level.INFO, "=======================================");
    }
}

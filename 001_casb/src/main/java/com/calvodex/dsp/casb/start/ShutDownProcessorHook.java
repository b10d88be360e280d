/*
 * Stops the agent's running parts one after another on its own thread, then tells the server that
 * the agent has stopped. The run method calls static stop methods in a fixed order: gateway, data
 * dispatcher, temp file monitor, flow request dumper, TCP server, sync thread, trust warning
 * handler and scheduler.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.gateway.ProxyServer;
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
        // Names the thread after the class, so it can be picked out in thread dumps.
        super(ShutDownProcessorHook.class.getSimpleName());
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "========================================");
        LOGGER.log(Level.INFO, "=================STOPING================");
        // All stop calls share one try block, so an exception from any step is logged and every
        // step after it in the list is skipped.
        try {
            ProxyServer.stopGateway();
            DumpDataToServer.stopDataDispatcher();
            TempFileMonitor.getInstance().shutDownThread();
            FlowRequestManager.stopFlowRequestFileDumper();
            TcpServerBootstrap.bootStrap().server().stopServer();
            SyncManager.shutDownSyncThread();
            TrustWarningHandler.close();
            CasbScheduler.shutDown();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ShutDown error : ", e);
        }
        // Sits outside the try block, so the stopped status is still sent when a stop step has
        // thrown.
        AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_STOPPED, "AGENT_STATUS");
        LOGGER.log(Level.INFO, "=================STOPED================");
        LOGGER.log(Level.INFO, "=======================================");
    }

}

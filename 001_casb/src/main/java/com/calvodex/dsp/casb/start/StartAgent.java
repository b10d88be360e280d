package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.conf.dms.WMSAdapter;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CustomSysProps;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.tracker.Tracker;
import com.calvodex.dsp.casb.gateway.chain.ProxyChainReloader;
import com.calvodex.dsp.casb.gateway.portal.MonitorChannelEnum;
import com.calvodex.dsp.casb.gateway.ssl.crl.CRLManager;
import com.calvodex.dsp.casb.manage.DMSTaskExecutor;
import com.calvodex.dsp.casb.manage.DiskSpaceMonitor;
import com.calvodex.dsp.casb.threat.constants.ThreatFeedType;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;
import com.calvodex.dsp.casb.utils.CasbScheduler;
import com.calvodex.dsp.casb.utils.LoggerExt;
import com.calvodex.dsp.casb.wgdata.FlowRequestManager;
import com.calvodex.dsp.casb.wgdata.TempFileMonitor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agent entry point. It loads the configuration, registers with the server, then starts the
 * background tasks.
 */
public class StartAgent {

    /**
     * Java runs static initializers in textual order, so logging is set up before LOGGER below is
     * created. A logging failure is only printed and startup continues.
     */
    static
    {
        //Initializing logger
        try
        {
            new LoggerExt().initializeLogging(Boolean.TRUE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
       /*Clear the list of disabled http auth schemes*/
        System.setProperty(CustomSysProps.HTTP_AUTH_DISABLED_SCHEMES.key(), "");
    }

    private static final Logger LOGGER = Logger.getLogger(StartAgent.class.getName());

    /**
     * Returns true only if registration succeeded and one more step passed. For ZCP agents,
     * requirements must come from the server or, failing that, from the file. For other agents,
     * the TCP server must be running. The proxy properties are set whatever the result.
     */
    private static Boolean initAgent() throws Exception
    {
        Tracker.SYNC.enable(); //enabling cloud assets sync
        //Loading agent configurations
        AgentProperty.initialize();
        //registering the agent with the server
        boolean status = AgentServerCommunicator.register();

        if(status && AgentProperty.conf().isZcp())
        {
        //get zcp agent requirements from server
            status = AgentServerCommunicator.getZcpAgentRequirements();

            if(!status)
                status = ZcpAgentProperty.tryLoadConfFromFile();
        }

        // Only non-ZCP agents run the TCP server, and its running state becomes the result.
        if(status && !AgentProperty.conf().isZcp())
        {
            //Starting TCP Server bootstrap
            TcpServerBootstrap.bootStrap()
                              .port(AgentProperty.conf().getAgentTcpPort()) //passing port number on which we start tcp server
                              .server()
                              .start();

            status = TcpServerBootstrap.bootStrap().isRunning();
        }
       /*In case a proxy is configured, set it as the system http proxy*/
        if(AgentProperty.conf().getProxyHost()!=null)
        {
            System.setProperty("http.proxyHost", AgentProperty.conf().getProxyHost());
            System.setProperty("http.proxyPort", String.valueOf(AgentProperty.conf().getProxyPort()));
        }
        return status;
    }

    private static void startAgent() throws Exception
    {
        // The hook is registered before any task is scheduled or any sub system is started.
        Runtime.getRuntime().addShutdownHook(new ShutDownProcessorHook());
        //check if to enable tracking of active channels
        StartAgent.checkChannelMonitor();

        // The agent still starts without DMS; the failure is only logged.
        if(AgentProperty.conf().isZcp())
        {
            boolean isDMSStarted= WMSAdapter.initialize(); //initialize dms library

            if(!isDMSStarted)
               LOGGER.log(Level.INFO, "Agent going to start without DMS Connection");
        }

        //disk space monitor task scheduler
        CasbScheduler.scheduleEvery(
                AgentProperty.conf().diskSpaceMonitorScheduleFreqInMins(),
                0,
                new DiskSpaceMonitor());

        //revocation status map cleaner
        // scheduling every 24 hours
        CasbScheduler.scheduleEvery(
                24*60,
                0,
                () -> CRLManager.revocationMap.clear());

        //unreachedURI clearing schedule for every 60 minutes
        CasbScheduler.scheduleEvery(
                60, //schedule for every 60 minutes
                0, //start after 0 minutes
                () -> CRLManager.unreachedURI.clear());
        // Long.parseLong throws if the stored version is null or not numeric. That aborts
        // startAgent, so the DMS task, the dumpers, sync and the proxy chain reloader never start.
        if(AgentProperty.conf().isZcp())
        {
            //Initialise db version
            MapDBThreatContent.setCurrentVersion(ThreatFeedType.URL, Long.parseLong(AgentProperty.conf().getThreatFeedscurrentFullVersion()));

            //scheduling dms updates execution every 20 minutes
            CasbScheduler.scheduleEvery(
                    20       /*every 20 minutes*/,     0     /* zero delay */, new DMSTaskExecutor());
        }

        FlowRequestManager.startFlowRequestFileDumper();

        TempFileMonitor.startThread();

        //validate gateway state
        AgentProperty.validateGatewayState(false);

        SyncManager.startSync(); //starting cloud assets sync sub system

        // Both delays come from configuration in minutes. The fixed delay counts from the end of
        // one run to the start of the next.
        CasbScheduler.scheduleWithFixedDelay(new ProxyChainReloader(), AgentProperty.conf().pacReloadInitDelay(), AgentProperty.conf().pacReloadFixedDelay(), TimeUnit.MINUTES);

    }

    /**
     * If startAgent throws, the error is logged and the JVM exits with status 0; the shutdown hook
     * that startAgent registers first tells the server the agent stopped. On init failure, the
     * server is told the agent stopped and the JVM exits with status 0.
     */
    public static void main(String args[]) throws Exception
    {
        CustomSysProps.logCustomSysProps();

       // AGENT_STARTED is reported before startAgent runs. If startAgent throws, the agent exits
       // and the shutdown hook it registered first reports AGENT_STOPPED.
       if(initAgent())
       {

            try
            {
                AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_STARTED, "AGENT_STATUS");
                startAgent();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOGGER.log(Level.SEVERE, "Gateway server is going to stop due to startAgent failure", e);
                System.exit(0);
            }
        }
        else
       {
           LOGGER.log(Level.INFO, "Gateway server is going to stop due to initAgent failure");
               AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_STOPPED, "AGENT_STATUS");
           System.exit(0);
        }
    }

    /**
     * Channel counting and execution-flow tracking are enabled independently, each by its own
     * flag.
     */
    public static void checkChannelMonitor()
    {
        if(MonitorChannelEnum.isMonitorChannelEnabled())
        {
            LOGGER.log(Level.INFO,"Enabling Channel monitor");
            ChannelCounterEngine.enable();
        }
        if(MonitorChannelEnum.isExecutionFlowEnabled())
        {
            LOGGER.log(Level.INFO,"Enabling RequestFlow monitor");
            ExecutionFlowEngine.enableAll();
        }

    }
}

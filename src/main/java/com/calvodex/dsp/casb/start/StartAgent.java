/*
 * Entry point of the gateway agent. A static initializer sets up logging before the logger field
 * is created. main calls initAgent to register with the server and prepare configuration. On
 * success it reports the started status, then runs startAgent, which installs the shutdown hook,
 * schedules the periodic tasks and starts the worker components. On either failure path it logs
 * and exits the JVM, and the stopped status is reported on both.
 */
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
import com.calvodex.dsp.casb.gateway.parser.shadowfile.schedule.PurgeCorrelationEntry;
import com.calvodex.dsp.casb.gateway.portal.MonitorChannelEnum;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;
import com.calvodex.dsp.casb.gateway.ssl.crl.CRLManager;
import com.calvodex.dsp.casb.manage.DMSTaskExecutor;
import com.calvodex.dsp.casb.manage.DiskSpaceMonitor;
import com.calvodex.dsp.casb.manage.ThreatFeedMonitor;
import com.calvodex.dsp.casb.threat.constants.ThreatFeedType;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;
import com.calvodex.dsp.casb.utils.CasbScheduler;
import com.calvodex.dsp.casb.utils.LoggerExt;
import com.calvodex.dsp.casb.wgdata.FlowRequestManager;
import com.calvodex.dsp.casb.wgdata.TempFileMonitor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartAgent
{

    /**
     * Assigned in the static block only after initializeLogging has run.
     */
    private static final Logger LOGGER;

    static
    {
        try 
        {
            new LoggerExt().initializeLogging(true);
        } 
        catch (Exception e) 
        {
            // A logging setup failure is only printed, and startup continues.
            e.printStackTrace();
        }
        System.setProperty(CustomSysProps.HTTP_AUTH_DISABLED_SCHEMES.key(), "");
        LOGGER = Logger.getLogger(StartAgent.class.getName());
    }

    /**
     * The steps are chained through status. First it registers. In ZCP mode it then fetches
     * requirements, or falls back to the file. Otherwise it starts the TCP server and takes status
     * from isRunning. Any false result skips the later status-dependent steps.
     */
    private static Boolean initAgent() throws Exception
    {
        Tracker.SYNC.enable();
        AgentProperty.initialize();
        boolean status = AgentServerCommunicator.register();

        if (status)
        {
            if (AgentProperty.conf().isZcp())
            {
                status = AgentServerCommunicator.getZcpAgentRequirements();
                if (!status)
                {
                    //loading from file only in case of failure
                    status = ZcpAgentProperty.tryLoadConfFromFile();
                }
            }
        }

        if (status)
        {
            // The TCP server is started only outside ZCP mode, so in ZCP mode status comes from
            // registration and requirement loading alone.
            if (!AgentProperty.conf().isZcp())
            {
                /*
                 * Not starting server if zcp
                 */
                TcpServerBootstrap.bootStrap()
                        .port(AgentProperty.conf().getAgentTcpPort())
                        .server()
                        .start();
                status = TcpServerBootstrap
                        .bootStrap()
                        .isRunning();
            }
        }
        // This sits outside the status checks, so the JVM-wide http.proxyHost and http.proxyPort
        // are set whenever a proxy host is configured, even if initialization failed.
        if (AgentProperty.conf().getProxyHost() != null)
        {
            System.setProperty("http.proxyHost", AgentProperty.conf().getProxyHost());
            System.setProperty("http.proxyPort", String.valueOf(AgentProperty.conf().getProxyPort()));
        }

        return status;
    }

    private static void startAgent() throws Exception
    {
        // Registered before anything else in startAgent, so a later exception still leads to the
        // hook reporting the stopped status.
        Runtime.getRuntime().addShutdownHook(new ShutDownProcessorHook());

        checkChannelMonitor();

        if (AgentProperty.conf().isZcp())
        {
            boolean isDMSStarted = WMSAdapter.initialize();
            if (!isDMSStarted)
            {
                LOGGER.log(Level.INFO, "Agent going to start without DMS Connection");
            }
        }
        //schedule the disk space monitor at the configured frequency
        CasbScheduler.scheduleEvery(AgentProperty.conf().diskSpaceMonitorScheduleFreqInMins(), 0, new DiskSpaceMonitor());
        // Clears the revocation cache on a 24 * 60 period; counted in minutes, the unit the
        // disk-space setting passed the same way uses, this is once a day.
        CasbScheduler.scheduleEvery(24 * 60, 0, () -> {
            CRLManager.revocationMap.clear();
        });
        // Unreached CRL URIs are forgotten on a much shorter period than the revocation map.
        CasbScheduler.scheduleEvery(1 * 60, 0, () -> {

            CRLManager.unreachedURI.clear();
        });
        CasbScheduler.scheduleEvery(15, 0, new PurgeCorrelationEntry());
        // Long.parseLong throws if the configured version is not numeric, which makes startAgent
        // fail and main exit.
        MapDBThreatContent.setCurrentVersion(ThreatFeedType.URL, Long.parseLong(AgentProperty.conf().getThreatFeedscurrentFullVersion()));
        
        if (AgentProperty.conf().isZcp())
        {
            // The DMS task executor and threat feed monitor run only in ZCP mode, matching the
            // WMSAdapter initialization above.
            CasbScheduler.scheduleEvery(20, 0, new DMSTaskExecutor());
            CasbScheduler.scheduleEvery(60, 0, new ThreatFeedMonitor());
        }
        FlowRequestManager.startFlowRequestFileDumper();
        TempFileMonitor.startThread();
        AgentProperty.validateGatewayState(false);
        SyncManager.startSync();
        // Both PAC reload delays are read as minutes, because TimeUnit.MINUTES is passed.
        CasbScheduler.scheduleWithFixedDelay(new ProxyChainReloader(), AgentProperty.conf().pacReloadInitDelay(), AgentProperty.conf().pacReloadFixedDelay(), TimeUnit.MINUTES);
        FileClassifier.startExifToolPool();
    }

    public static void main(String[] args) throws Exception
    {
        CustomSysProps.logCustomSysProps();

        if (initAgent())
        {
            try
            {
                // STARTED is reported before startAgent runs. If startAgent throws, the agent exits
                // and the shutdown hook it registered first reports the stopped status.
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
            // No shutdown hook is registered on this path because startAgent never ran, so the
            // stopped status is reported here directly.
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_STOPPED, "AGENT_STATUS");
            System.exit(0);
        }
    }

    /**
     * Each debug engine is enabled independently according to its own MonitorChannelEnum flag.
     * Both checks run before any periodic task is scheduled.
     */
    public static void checkChannelMonitor()
    {
        /*
            Enabling Monitor Channel and RequestFlowEngine if they are enabled
         */
        if (MonitorChannelEnum.isMonitorChannelEnabled())
        {
            LOGGER.log(Level.INFO, "Enabling Channel monitor");
            ChannelCounterEngine.enable();
        }

        if (MonitorChannelEnum.isExecutionFlowEnabled())
        {
            LOGGER.log(Level.INFO, "Enabling RequestFlow monitor");
            ExecutionFlowEngine.enableAll();
        }
    
    }

}

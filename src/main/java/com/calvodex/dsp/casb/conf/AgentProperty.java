/*
 * Holds the agent's parsed configuration in one static AgentConf and uses it to drive the gateway.
 * initialize() must run before anything else here, because conf() returns null until then.
 * validateGatewayState compares the enabled flag with the proxy server's current state to choose a
 * stop, start or restart. Any failure is reported to the server as a status code, after which the
 * gateway is stopped through silentStopGateway(). Other helpers build a string map of sync
 * timestamps and settings, take a JSON snapshot of JVM memory use, and launch an OS-specific
 * uninstall process.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.comm.CasbGatewayVersion;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.exception.ProxyChainException;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.utils.ProxyServerStates;
import com.calvodex.dsp.casb.utils.FileMissingOrCorruptException;
import com.calvodex.dsp.casb.wgdata.DumpDataToServer;

import io.netty.util.internal.PlatformDependent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used to 
 * 1. get agent conf to identify which sync has to be done from server.
 * 2. evaluate proxyServer
 * 3. stop/start proxyServer 
 * 4. start/stop dataDispatcher
 * 5. update agent Status to server 
 * 6. get agent conf which taken during sync operation 
 */
public class AgentProperty {
    /**
     * Null before the first initialize(); each later call replaces it with a fresh parse of the
     * file at CasbPath.conf_xml, and every read in this class goes through conf().
     */
    private static AgentConf agentConf = null;
    
    private static final Logger LOGGER = Logger.getLogger(AgentProperty.class.getSimpleName());
    
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AgentProperty() {
    }

    public static void initialize() throws Exception {
        // If the AgentConf constructor throws, the assignment is skipped and the previously loaded
        // conf, or null, stays in place.
        agentConf = new AgentConf(CasbPath.conf_xml);
    }
    
    /**
     * 
     * @return agent conf containing property that can be modified by the user and that are in use by the agent
     */
    public static AgentConf conf() {
        return agentConf;
    }
    
    /**
     * Starts, stops or restarts the gateway according to the enabled status.
     * @return TRUE if the gateway state was evaluated without error, FALSE otherwise
     */
    public static Boolean validateGatewayState(boolean restart) {
        // An empty action matches no case and falls to the default branch, so "nothing to do"
        // still returns TRUE.
        String action = "";
        try {
            // Check If agent is enabled,
            // if enabled, bind the port and start the gateway
            // else stop the gateway
            if(!conf().getEnabledStatus()&& ProxyServer.bootstrap(1).server().state() != ProxyServerStates.STOPPED ) {
                action = "STOP";
            } else if (conf().getEnabledStatus()&& ProxyServer.bootstrap(1).server().state() == ProxyServerStates.STOPPED ) {
                action = "START";
            } else if (conf().getEnabledStatus()&&restart) {
                action = "RESTART";
            }
            
            switch (action) {
                case "STOP":
                    ProxyServer.stopGateway();//stop gateway and then stop dataDispatcher
                    DumpDataToServer.stopDataDispatcher();
                    break;
                case "START":
                    DumpDataToServer.startDataDispatcher();//start dataDispatcher and then start the gateway
                    ProxyServer.startGateway();
                    break;
                case "RESTART":
                    // RESTART cycles only the gateway and leaves the data dispatcher running.
                    ProxyServer.stopGateway();
                    ProxyServer.startGateway();
                    break;
                default:
                    break;
            }
            return Boolean.TRUE;
        } catch (ProxyChainException.ProxyChainSocketException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_PROXY_CHAIN_FAILURE, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state", e);
            ProxyServer.silentStopGateway();
        } catch (BindException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_PORT_UNAVAILABLE, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state - port already in use", e);
            ProxyServer.silentStopGateway();
        } catch (FileMissingOrCorruptException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_FILES_MISSING_OR_CORRUPTED, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state", e);
            ProxyServer.silentStopGateway();
        } catch (ProxyChainException.PacProxyScriptInvalidException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_PAC_SCRIPT_INVALID, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state - pac script invalid", e);
            ProxyServer.silentStopGateway();
        }  catch (ProxyChainException.ProxyChainPACDownloadException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_UNABLE_TO_DOWNLOAD_PAC_SCRIPT, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state - unable to download PAC script", e);
            ProxyServer.silentStopGateway();
        } catch (Exception e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_STARTUP_ERR, "PROXY_STATUS");
            LOGGER.log(Level.INFO, "Failed to evaluate/change proxy server state", e);
            ProxyServer.silentStopGateway();
        }
        // Reached only by falling out of one of the catch blocks.
        return Boolean.FALSE;
    }
    
  
    /**
     * 
     * @return idle timeout configuration for the client or server
     */
    public static int getIdleConnectionTimeOutInSeconds() {
        // The value is fixed in code rather than read from the conf, so changing it means editing
        // this method.
        return 60;
    }
    
    /** 
    * Returns a map of the current versions and values of the conf xml.
    */
    public static Map<String, String> getCurrentConfVersionList(){
        // Sync timestamps are keyed by CasbSyncType names and settings by ConfConstant tags. Every
        // value is stored as a string, mostly through toString() on the conf getters.
        Map<String, String> currentVersions = new HashMap<>();
        currentVersions.put(CasbSyncType.CA_CONF.name(), conf().caUpdateTime().toString());
        currentVersions.put(CasbSyncType.CK.name(), conf().ckUpdateTime().toString());
        currentVersions.put(CasbSyncType.AA.name(), conf().aaUpdateTime().toString());
        currentVersions.put(CasbSyncType.AB.name(), conf().abUpdateTime().toString());
        currentVersions.put(CasbSyncType.POLICY_1.name(), conf().policy1UpdateTime().toString());
        currentVersions.put(CasbSyncType.POLICY_2.name(), conf().policy2UpdateTime().toString());
        currentVersions.put(CasbSyncType.GENERAL.name(), conf().generalConfUpdateTime().toString());
        currentVersions.put(ConfConstant.SERVER_NAME, conf().getServerName());
        currentVersions.put(ConfConstant.AGENT_ALIAS, conf().getAgentAlias());
        currentVersions.put(ConfConstant.BUILD, CasbGatewayVersion.getAgentVersion());
        currentVersions.put(ConfConstant.ENABLED_STATUS, conf().getEnabledStatus().toString());
        currentVersions.put(ConfConstant.SERVER_PORT, conf().getServerPort().toString());
        currentVersions.put(ConfConstant.SERVER_PROTOCOL, conf().getServerProtocol());
        // Only the TCP port and MITM entries have fallbacks here, "8888" and "1", which are used
        // when the conf leaves them null.
        currentVersions.put(ConfConstant.AGENT_TCP_PORT, conf().getAgentTcpPort() == null ? "8888" :conf().getAgentTcpPort().toString());
        currentVersions.put(ConfConstant.AGENT_PROXY_PORT, conf().getAgentProxyPort().toString());
        currentVersions.put(ConfConstant.MITM, conf().getMitm() == null ? "1" :conf().getMitm().toString());
        currentVersions.put(ConfConstant.TLSV1_0, conf().getTLSV1_0().toString());
        currentVersions.put(ConfConstant.TLSV1_1, conf().getTLSV1_1().toString());
        currentVersions.put(ConfConstant.TLSV1_2, conf().getTLSV1_2().toString());
        currentVersions.put(ConfConstant.TLSV1_3, conf().getTLSV1_3().toString());
        currentVersions.put(ConfConstant.PROXY_TYPE, conf().getproxyType());
        currentVersions.put(ConfConstant.PROXY_VALUE, conf().getproxyValue());
        currentVersions.put(ConfConstant.CA_CERT_NAME, conf().getCACertFullName());
        currentVersions.put(ConfConstant.CLUSTER_NAME, conf().getClusterName());
        currentVersions.put(ConfConstant.DROPBOX_CLIENT, conf().getDropboxClientStatus().toString());
        currentVersions.put(ConfConstant.TRANSPARENT,conf().getTransparent().toString());
        currentVersions.put(ConfConstant.SSL_CONNECT_TIME_OUT,conf().sslConnectTimeOut().toString());
        currentVersions.put(ConfConstant.WEBSOCKET_CONNECT_TIME_OUT,conf().websocketConnectTimeOut().toString());
        currentVersions.put(ConfConstant.WEBSOCKET_MAX_FRAME_PAYLOAD,conf().websocketMaxFramePayload().toString());
        currentVersions.put(ConfConstant.MIN_DISK_SPACE_FOR_AUDITING,conf().minDiskspaceForAuditing().toString());
        currentVersions.put(ConfConstant.DISK_SPACE_MONITOR_SCHEDULE_FREQ,conf().diskspaceMonitorScheduleFreq().toString());
        currentVersions.put(ConfConstant.PAC_RELOAD_INIT_DELAY,conf().pacReloadInitDelay().toString());
        currentVersions.put(ConfConstant.PAC_RELOAD_FIXED_DELAY,conf().pacReloadFixedDelay().toString());
        currentVersions.put(ConfConstant.CP_DEBUG_SKIP_EVENTLOOP,conf().cpDebugSkipEventLoop().toString());
        // The THREAT entry is added only when isZcp() is true; otherwise the map has no such key.
        if(conf().isZcp()) {
            currentVersions.put(CasbSyncType.THREAT.name(), conf().getThreatFeedsVersion());
        }
        return currentVersions;
    }
    
    /**
     * This method is to get the current memory usage of the jvm
     */
    public static JSONObject getMemoryInfo() throws Exception {
		// Totals are summed in bytes and divided by 1024 only when written, so TOTAL_MEM can
		// exceed the sum of the per-area KB figures. For example, heap and non-heap of 1536 bytes
		// each show 1 KB apiece, while their 3072-byte sum shows 3 KB.
		Long totalAvailableMem = 0L;
		Long totalUsedMem = 0L;
		Long totalFreeMem = 0L;
		Long availableMem = 0L;
		Long usedMem = 0L;
		Long freeMem = 0L;
		// For heap and non-heap, "available" is the committed size, so FREE is committed minus
		// used, not the room left up to the configured maximum.
		availableMem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
		usedMem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
		freeMem = availableMem - usedMem;
		JSONObject heapMem = new JSONObject();
		heapMem.put("AVAILABLE_MEM_KB", availableMem / 1024);
		heapMem.put("USED_MEM_KB", usedMem / 1024);
		heapMem.put("FREE_MEM_KB", freeMem / 1024);
		totalAvailableMem += availableMem;
		totalUsedMem += usedMem;
		totalFreeMem += freeMem;
		availableMem = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted();
		usedMem = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
		freeMem = availableMem - usedMem;
		JSONObject nonHeapMem = new JSONObject();
		nonHeapMem.put("AVAILABLE_MEM_KB", availableMem / 1024);
		nonHeapMem.put("USED_MEM_KB", usedMem / 1024);
		nonHeapMem.put("FREE_MEM_KB", freeMem / 1024);
		totalAvailableMem += availableMem;
		totalUsedMem += usedMem;
		totalFreeMem += freeMem;
		// Direct memory uses Netty's maximum direct memory and its used-direct-memory counter
		// instead of the JVM memory bean.
		availableMem = PlatformDependent.maxDirectMemory();
		usedMem = PlatformDependent.usedDirectMemory();
		freeMem = availableMem - usedMem;
		JSONObject directMem = new JSONObject();
		directMem.put("AVAILABLE_MEM_KB", availableMem / 1024);
		directMem.put("USED_MEM_KB", usedMem / 1024);
		directMem.put("FREE_MEM_KB", freeMem / 1024);
		totalAvailableMem += availableMem;
		totalUsedMem += usedMem;
		totalFreeMem += freeMem;
		JSONObject totalMem = new JSONObject();
		totalMem.put("AVAILABLE_MEM_KB", totalAvailableMem / 1024);
		totalMem.put("USED_MEM_KB", totalUsedMem / 1024);
		totalMem.put("FREE_MEM_KB", totalFreeMem / 1024);
		JSONObject memoryUsage = new JSONObject();
		memoryUsage.put("HEAP_MEM", heapMem);
		memoryUsage.put("NON_HEAP_MEM", nonHeapMem);
		memoryUsage.put("DIRECT_MEM", directMem);
		memoryUsage.put("TOTAL_MEM", totalMem);
		// Epoch milliseconds at the moment the snapshot was assembled.
		memoryUsage.put("RECORDED_TIME", System.currentTimeMillis());
		return memoryUsage;
	}

    /**
     * This method starts the uninstallation of the gateway when the agent is deleted.
     */
    public static void deleteGateway() throws Exception {
        
        LOGGER.log(Level.INFO,"Gateway deleted - OverWriting Conf Xml");
        
        ProcessBuilder processBuilder;
        
        // On Windows, msiexec runs through CasbPath.runAsAdminEXE with /qn (quiet), /norestart and
        // a log file at CasbPath.msiUninstallLog. Every other OS runs the uninstall shell script
        // with bash.
        if(isWindows()) {
            processBuilder = new ProcessBuilder (CasbPath.runAsAdminEXE,"cmd","/c msiexec.exe /x {5255F8AE-728F-4E00-B96C-7AD704CE27AC} /qn /norestart REBOOT=ReallySuppress BACKUPGATEWAY=\"NO\" /log \"" + CasbPath.msiUninstallLog +"\"");
            processBuilder.command();
            // A working directory is set only for the Windows command; the bash process inherits
            // the current one.
            processBuilder.directory(new File(CasbPath.serverHome));
        } else {
            processBuilder = new ProcessBuilder("bash", CasbPath.uninstallService_sh);
        }
        
        LOGGER.log(Level.INFO, "Gateway deleted - uninstall service = {0}", new Object[]{processBuilder.command()});
        // start() launches the process and returns at once. This method neither waits for it nor
        // reads its output or exit code.
        processBuilder.start();
    }
    
    public static Boolean isWindows() {
        // Matches "win" anywhere in the lower-cased os.name. An unset property falls back to
        // "unknown", which counts as not Windows.
        String OS = getOSName().toLowerCase();
        if (OS.contains("win")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    public static String getOSName(){
        return System.getProperty("os.name", "unknown");
    }
}

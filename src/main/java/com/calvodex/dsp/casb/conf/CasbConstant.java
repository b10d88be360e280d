/*
 * Shared constants for logging levels, request-cache limits, data-dispatcher retries and pool
 * sizes, timeouts, audit folders and PAC reload delays. It also holds a process-wide skipAudit
 * flag with its setter and getter, and a pool size that depends on the loaded conf.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains constants which will be accessed commonly accessed by the all modules
 */
public class CasbConstant {


    public static final Logger COMM_LOG = Logger.getLogger("CommLogger");

    public static final int CONF_SYNC_RETRY_MAX_COUNT = 5;

    public static final Level LOGLEVEL_BANDWIDTH = Level.FINEST;
    
    public static final Level LOGLEVEL_SESSION = Level.FINEST;

    public static final long REQUEST_CACHE_AGE = 1000L;
    public static final int REQUEST_CACHE_COUNT_MAX = 500;
	public static final int REQUEST_CACHE_COUNT_MIN = 100;

    public static final long DATA_DISPATCHER_FAILURE_RETRY_COUNT = 10L;
    
    public static final int DATA_DISPATCHER_THREAD_POOL = 10;
    public static final int DATA_DISPATCHER_ZCP_THREAD_POOL = 2;
    
    public static final long SSL_CONNECT_TIME_OUT = 120L;
    public static final long WEBSOCKET_CONNECT_TIME_OUT = 120L;
    public static final int WEBSOCKET_MAX_FRAME_PAYLOAD = 200;
    
    /**
     * False until skipAudit(boolean) is called, and shared by every caller in the process.
     */
    private static boolean skipAudit = Boolean.FALSE;
    
    /**
     * Folders of the audit data files waiting for upload (casb_N.tmp) and of those whose upload
     * failed (casb_N.err).
     */
    public static final String FOLDER_TEMP = CasbPath.tmpDir;
    /**
     * Built by plain concatenation, so CasbPath.serverHome must end with a separator for "err" to
     * become a subfolder rather than part of the last folder's name.
     */
    public static final String FOLDER_ERR = CasbPath.serverHome + "err" + File.separator;

    public static final long PAC_RELOAD_INIT_DELAY = 10L;
    public static final long PAC_RELOAD_FIXED_DELAY = 60L;
    
    public static void skipAudit(final boolean skipAudit) {
		CasbConstant.skipAudit = skipAudit;
	}
    
    /**
     * Reads AgentProperty.conf(), so AgentProperty.initialize() must have run first. A ZCP agent
     * gets 2 threads and any other agent gets 10.
     */
    public static int dataDispatcherThreadPool() {
    	if(AgentProperty.conf().isZcp()) {
    		return DATA_DISPATCHER_ZCP_THREAD_POOL;
    	}
    	return DATA_DISPATCHER_THREAD_POOL;
    }
    
	public static Boolean skipAudit() {
    	return skipAudit;
    }

    private CasbConstant() {
    }
    
    /**
     * Identifiers for the proxy chain modes. They are plain strings, so callers must compare them
     * with equals.
     */
    public static class ProxyChains {
        public static final String NO_PROXY = "no_proxy";
        public static final String AUTO_PROXY = "auto_proxy";
        public static final String PAC_PROXY = "pac_proxy";
        public static final String IP_PROXY = "ip_proxy";
        
        private ProxyChains() {
            
        }
    }
    
    
}

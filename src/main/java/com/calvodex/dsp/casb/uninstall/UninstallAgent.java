/*
 * Command-line entry point that reports an uninstall outcome to the server. main turns its single
 * argument into one of two status codes, initializes agent properties, then sends that code under
 * the "AGENT_STATUS" label. A wrong argument, a failed update or an exception each ends the
 * process with exit code -1. Logging is set up at class load, before main runs.
 */
package com.calvodex.dsp.casb.uninstall;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.utils.LoggerExt;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UninstallAgent {

    private static final Logger LOGGER = Logger.getLogger(UninstallAgent.class.getName());

    static {
        // This runs once when the class loads, so logging is configured before any LOGGER call; a
        // failure here is only printed and does not stop the program.
        try {
            LoggerExt loggerExt = new LoggerExt();
            loggerExt.initializeLogging(Boolean.TRUE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matching ignores case, so a lowercase constant name also maps. A non-null code is returned,
     * because every other path calls System.exit first.
     */
    private static CasbAdsStatusCodes parseCmdArgsToStatusCodes(String[] args) {
        CasbAdsStatusCodes status = null;
        if (args.length == 1) {
            String statusStr = args[0];
            if (statusStr.equalsIgnoreCase(CasbAdsStatusCodes.AGENT_UNINSTALLED_BGATEWAY_NOT_DELETED.name())) {
                status = CasbAdsStatusCodes.AGENT_UNINSTALLED_BGATEWAY_NOT_DELETED;
            } else if (statusStr.equalsIgnoreCase(CasbAdsStatusCodes.AGENT_UNINSTALLED_BGATEWAY_DELETED.name())) {
                status = CasbAdsStatusCodes.AGENT_UNINSTALLED_BGATEWAY_DELETED;
            } else {
                LOGGER.log(Level.INFO, "Unable to parse status string from cmd args - received arg - {0}", new Object[]{statusStr});
                System.exit(-1);
            }
        } else {
            LOGGER.log(Level.INFO, "UninstallAgent - parseCmdArgsToStatusCodes - Invalid No.of arguments passed");
            System.exit(-1);
        }
        LOGGER.log(Level.INFO, "UninstallAgent - parseCmdArgsToStatusCodes - status received - {0}", new Object[]{status});
        return status;
    }

    public static void main(String[] args) {
        CasbAdsStatusCodes status = parseCmdArgsToStatusCodes(args);
        // Exceptions from initialization and from the server update share this one handler, so
        // either one exits with -1.
        try {
            AgentProperty.initialize();
            boolean isSuccess = AgentServerCommunicator.updateGatewayAgentStatus(status, "AGENT_STATUS");
            if (isSuccess) {
                LOGGER.log(Level.INFO, "UninstallAgent - Updated uninstall status code to server");
            } else {
                LOGGER.log(Level.INFO, "UninstallAgent - Unable to update uninstall status code to server");
                System.exit(-1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "UninstallAgent - Error occured while updating uninstall status to Server - {0}", new Object[]{e.getMessage()});
            System.exit(-1);
        }
    }

}

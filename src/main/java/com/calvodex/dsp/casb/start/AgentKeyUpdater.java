/*
 * Command-line entry point that replaces the agent's access key in the configuration XML. main
 * parses the key and rejects a ZCP key whose region is invalid. When the parsed key asks to skip
 * validation, it writes the key directly and deletes the agent_uid, caKey and ckKey entries;
 * otherwise getAndUpdateEncapiKey must accept the key. The properties are reloaded afterwards, the
 * temporary config directory is purged whether or not the update succeeded, and any failure ends
 * the process with the exit code chosen by errHandler.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AccessKeyParser;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbDC;
import com.calvodex.dsp.casb.constants.enumeration.CasbInstallEnums;
import com.calvodex.dsp.casb.constants.enumeration.CustomSysProps;
import com.calvodex.dsp.casb.utils.CasbInstallUtil;
import com.calvodex.dsp.casb.utils.LoggerExt;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentKeyUpdater {

    private static final Logger LOGGER;

    static {
        try {
			// Logging is set up before the logger is fetched, and a failure here is only printed,
			// so the class still loads.
			new LoggerExt().initializeLogging(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set in the static block, so it is in place before main makes any server call.
        System.setProperty(CustomSysProps.HTTP_AUTH_DISABLED_SCHEMES.key(),"");
        LOGGER = Logger.getLogger(AgentKeyUpdater.class.getName());
    }

    public static void main(String[] args) throws Exception {
        CustomSysProps.logCustomSysProps();
        String accessKey = "";
        // Runs before the try block, so any exception it throws bypasses errHandler and its exit
        // code.
        CasbInstallUtil.checkUpdateArgs(args);
        Boolean skipKeyValidation = false;
        try {
            LOGGER.log(Level.INFO, "Initiating AccessKeyUpdater");
            // The raw key is kept in the outer variable, so errHandler still receives it when
            // parsing fails; after parsing it holds the parsed form.
            accessKey = args[0];
            // The properties must be loaded before isZcp is read from them.
            AgentProperty.initialize();
            Boolean isZcp = AgentProperty.conf().isZcp();
            AccessKeyParser parser = AccessKeyParser.parse(accessKey, isZcp);
            accessKey = parser.accessKey();
            if (isZcp && !CasbDC.isValidRegion(parser.region())) {
                throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
            }
            // The key's own skip flag counts only while PARSE_API_KEY is set; otherwise the server
            // validation branch always runs.
            if (CasbInstallUtil.PARSE_API_KEY) {
                skipKeyValidation = parser.skipValidation();
            }
            try {
                if (skipKeyValidation) {
                    LOGGER.log(Level.INFO, "CASB - Skipping Access Key validation");
                    CasbInstallUtil.updateAccessKeyInXML(accessKey, CasbPath.conf_xml);
                    XmlModifier.deleteParams(CasbPath.conf_xml, "agent_uid", "caKey", "ckKey");
                } else if (!AgentServerCommunicator.getAndUpdateEncapiKey(accessKey, isZcp)) {
                    if (isZcp) {
                        throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
                    } else {
                        throw new Exception(CasbInstallEnums.INVALID_API_DSP.toString());
                    }
                }
                AgentProperty.initialize();
            } catch (Exception e) {
                // Rethrown so the outer handler maps it to an exit code, after the finally block
                // has purged confTempDir.
                throw e;
            } finally {
                CasbPath.purgeDirectory(new File(CasbPath.confTempDir));
            }
        } catch (Exception e) {
            // The server URL for the error report comes from the properties as last loaded.
            String fullUrl = AgentProperty.conf().getServerProtocol() + "://" + AgentProperty.conf().getServerName() + ":" + AgentProperty.conf().getServerPort();
            // A successful update returns from main normally; only a failure calls System.exit.
            System.exit(CasbInstallUtil.errHandler(e, new Object[]{args, accessKey, fullUrl}));
        }
    }

}

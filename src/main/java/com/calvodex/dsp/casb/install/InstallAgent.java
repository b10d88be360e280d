/*
 * Installer entry point that reads the command-line arguments, works out the server protocol, host
 * and port, and writes the agent settings into a temporary config XML. If a config already exists,
 * it is copied and updated; otherwise a new one is created. After that, the access key is either
 * validated, or, when validation is skipped, the temp XML is copied over the config and the key is
 * written into it. The temp directory is purged in both cases. Any failure ends the process with
 * an exit code chosen by CasbInstallUtil.errHandler.
 */
package com.calvodex.dsp.casb.install;

import com.calvodex.dsp.casb.comm.CasbGatewayVersion;
import com.calvodex.dsp.casb.conf.AccessKeyParser;
import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbDC;
import com.calvodex.dsp.casb.constants.enumeration.CasbInstallEnums;
import com.calvodex.dsp.casb.constants.enumeration.CustomSysProps;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.utils.CasbInstallUtil;
import com.calvodex.dsp.casb.utils.LoggerExt;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallAgent {

    static {

        // Runs once at class load, so logging is set up before LOGGER or main is used.
        try {
            new LoggerExt().initializeLogging(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.setProperty(CustomSysProps.HTTP_AUTH_DISABLED_SCHEMES.key(), "");
    }
    private static final Logger LOGGER = Logger.getLogger(InstallAgent.class.getName());
    /**
     * Config node name mapped to its value; order is not kept, so nodes land in the XML in HashMap
     * order.
     */
    private Map<String, Object> confInputs = new HashMap<>();
    /**
     * Captured when the instance is built; on a fresh install its SHA becomes both the stored
     * agentkey and the STATIC_ENC key.
     */
    private Long installTime = System.currentTimeMillis();

    private InstallAgent append(String key, Object value) {
        confInputs.put(key, value);
        return this;
    }

    public InstallAgent encAndAppend(String key, Object value, boolean urlEncode) throws Exception {
        // value.toString() throws on a null value.
        value = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, value.toString(), urlEncode);
        confInputs.put(key, value);
        return this;
    }

    private void createConfTempXml() {
        try {
            // Both arrays come from the same unchanged map, so nodes[i] pairs with values[i].
            String[] nodes = confInputs.keySet().toArray(new String[0]);
            Object[] values = confInputs.values().toArray(new Object[0]);
            File file = new File(CasbPath.conf_xml);
            // An existing config is kept and only the given nodes are changed in its temp copy;
            // otherwise a fresh temp XML with root "agent" is built.
            if (Files.exists(file.toPath())) {
                //Copy the conf xml to the temp xml
                CasbInstallUtil.copyConfToTempXml();
                //Modify the temp xml
                XmlModifier.updateParams(CasbPath.confTempXml, nodes, values);
            } else {
                XmlCreater.createConfXml(CasbPath.confTempXml, "agent", nodes, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped so that callers see a failure instead of a half-written config.
            throw new IllegalStateException(e);
        }
    }

    public static void confAndCreateTempXml(Boolean isZcp, String serverProtocol, String serverName, int serverPort, String agentTcpPort, Long clusterID) throws Exception {
        InstallAgent install = new InstallAgent();
        String installTimeSHAStr = EncDecUtil.getSHA(install.installTime.toString());
        install.append("build", CasbGatewayVersion.getAgentVersion(isZcp));
        File file = new File(CasbPath.conf_xml);
        // On reinstall, the install key already stored in the config is reused for encryption and
        // no new agentkey is added. On first install, the key comes from the install time.
        if (Files.exists(file.toPath())) {
            AgentProperty.initialize();
            EncDecUtil.init(EncDecType.STATIC_ENC, AgentProperty.conf().getAgentInstallkey());
        } else {
            install.append("agentkey", installTimeSHAStr);
            EncDecUtil.init(EncDecType.STATIC_ENC, installTimeSHAStr);
        }
        // Fixed defaults written along with the resolved server details.
        install.append("isZcp", isZcp)
                .append("server_protocol", serverProtocol)
                .append("server_name", serverName)
                .append("server_port", serverPort)
                .append("agent_tcp_port", agentTcpPort)
                .append("feed_type", "url")
                .append("feed_version", "0")
                .append("feed_current_full_version", "0")
                .append("ata", Boolean.FALSE)
                .append("min_diskspace_for_auditing", 2L)
                .append("diskspace_monitor_freq", 3)
                .append("debug_skip_eventloop", Boolean.FALSE)
                .append("cluster_id", clusterID)
                .append("agent_proxy_hostname", AgentConf.getAgentProxyHostName());

        install.createConfTempXml();
    }

    public static void main(String[] args) throws Exception {
        CustomSysProps.logCustomSysProps();
        Boolean isZcp = Boolean.FALSE;
        // The "toBeFilled" placeholders are overwritten on every path that reaches
        // confAndCreateTempXml.
        String accessKey = "", serverUrl = "", serverProtocol = "toBeFilled", serverName = "toBeFilled";
        int serverPort = 8800;
        String agentTcpPort = "8888";
        String region = "";
        Long clusterID = null;
        try {

            //To ensure minimum inputs are provided during installation
            CasbInstallUtil.checkInstallArgs(args);
            //To parse the provided inputs
            isZcp = Boolean.parseBoolean(args[0]);
            accessKey = args[1];
            Boolean skipKeyValidation = Boolean.FALSE;
            // When the key is not parsed, region stays "", clusterID null, serverUrl "" and
            // validation is not skipped.
            if (CasbInstallUtil.PARSE_API_KEY) {
                AccessKeyParser parser = AccessKeyParser.parse(accessKey, isZcp);
                region = parser.region();
                accessKey = parser.accessKey();
                clusterID = parser.clusterID();
                skipKeyValidation = parser.skipValidation();
                serverUrl = parser.serverURL();
            }
            // Resolve server details for ZCP and standard deployments
            if (isZcp) {
                // ZCP defaults to https:443, which a URL carried in the access key can override;
                // the region must be valid either way.
                serverProtocol = "https";
                serverPort = 443;

                if (!serverUrl.isEmpty()) {
                    String[] urlSplit = CasbInstallUtil.checkAndSplitUrl(serverUrl);
                    serverProtocol = urlSplit[0];
                    serverName = urlSplit[1];
                    serverPort = Integer.parseInt(urlSplit[2]);

                    if (!CasbDC.isValidRegion(region)) {
                        throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
                    }
                } else {
                    if (!CasbDC.isValidRegion(region)) {
                        throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
                    } else {
                        // Without a URL, the host comes from the region's domain.
                        serverName = CasbDC.getDomain(region);
                    }
                }
            } else {
                serverUrl = args[2];
                // The URL is split into protocol, host and port text; a non-numeric port throws
                // and is handled by errHandler.
                String[] urlSplit = CasbInstallUtil.checkAndSplitUrl(serverUrl);
                serverProtocol = urlSplit[0];
                serverName = urlSplit[1];
                serverPort = Integer.parseInt(urlSplit[2]);
            }
            //To save inputs acquired from the above validations
            confAndCreateTempXml(isZcp, serverProtocol, serverName, serverPort, agentTcpPort, clusterID);

            try {
                if (skipKeyValidation) {
                    LOGGER.log(Level.INFO, "CASB - Skipping Access Key validation");
                    // Copy first so that the key is written into the real config, not the temp
                    // file.
                    CasbInstallUtil.copyTempToConfXml();
                    CasbInstallUtil.updateAccessKeyInXML(accessKey, CasbPath.conf_xml);

                } else if (!CasbInstallUtil.accessKeyValidation(accessKey, isZcp, Boolean.TRUE)) {
                    throw new Exception(CasbInstallEnums.INVALID_API.toString());
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                // Runs on success and on failure, so no temp config is left behind.
                CasbPath.purgeDirectory(new File(CasbPath.confTempDir));
            }

        } catch (Exception e) {
            // Only failures exit explicitly, with a code from errHandler, which also receives the
            // args, key and URL.
            System.exit(CasbInstallUtil.errHandler(e, new Object[]{args, accessKey, serverUrl}));
        }

    }
}

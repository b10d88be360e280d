package com.calvodex.dsp.casb.zcp;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import stub.threatfeeduds.ThreatFeedUdsServer;

/**
 * The agent home of the ZCP tests: a temporary server.home (unless one is set), agent-config.xml of
 * a ZCP agent holding ACCESS_KEY, and the agent requirements.
 */
final class ZcpTestHome {

    static final String ACCESS_KEY = "zcp-test-key";

    private ZcpTestHome() {
    }

    /**
     * Writes and loads agent-config.xml of a ZCP agent with the given extra elements. Called
     * before anything reads CasbPath, whose paths are fixed from server.home when it loads.
     */
    static void conf(String extra) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("G-home").toString());
        }
        String agent = "<agent><agentkey>zcp-test-agentkey</agentkey><isZcp>true</isZcp><agent_proxy_hostname>gw-test</agent_proxy_hostname>"
                + "<server_protocol>http</server_protocol><server_name>localhost</server_name><server_port>1</server_port>";
        write(CasbPath.conf_xml, agent + extra + "</agent>");
        AgentProperty.initialize();
        String encKey = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, ACCESS_KEY, true);
        write(CasbPath.conf_xml, agent + "<enc_api_key>" + encKey + "</enc_api_key>" + extra + "</agent>");
        AgentProperty.initialize();
    }

    /** Sets the agent requirements as the server or the requirements file gives them. */
    static void requirements(String json) {
        ZcpAgentProperty.setAgentRequirements(new JSONObject(json).put("DEP_MODE", "LOCAL").put("defaultStrDataFields", new org.json.JSONArray()));
    }

    static void write(String file, String content) throws Exception {
        Files.createDirectories(Path.of(file).getParent());
        Files.writeString(Path.of(file), content);
    }

    /** An https server on 127.0.0.1 with a self-signed certificate, as the services serve ZCP agents. */
    static HttpsServer httpsServer() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ThreatFeedUdsServer.selfSignedContext()));
        return server;
    }

    /** The threat feed client uses the JVM's trust: here it trusts the self-signed test servers. */
    static void trustSelfSignedServers() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}

/*
 * Exercises the agent's configuration layer: encrypted stored values, XmlParser's map shape,
 * SyncManager's validation and save, AgentServerSync against a loopback stub server, the download
 * copy, and the AgentProperty getters. Shared state is global: server.home, EncDecUtil's key and
 * the conf behind AgentProperty. writeConf rewrites the conf, re-keys EncDecUtil with k1 and
 * reinitializes AgentProperty, so each test that reads the conf or syncs calls it first. serve
 * answers each API call from a mutable map that is read per request, so a test can change an
 * answer between two sync runs.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.comm.AgentHttpClient;
import com.calvodex.dsp.casb.conf.XmlParser.XMLParserKey;
import com.calvodex.dsp.casb.conf.sync.AgentServerSync;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.gateway.policy.AppAuthorizedManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The conf file rules the agent's jobs rest on: the stored-key encoding, the XML shape parsers
 * read, the names the server's values are stored under, and the sync's error path.
 */
class ConfRulesTest {

    /**
     * Holds the XML fixtures; validateXmlFiles scans the whole directory, so every file written
     * here counts.
     */
    static Path dir;

    @BeforeAll
    static void home() throws Exception {
        // Only set when absent, so a server.home given to the run is kept.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("A1-home").toString());
        }
        dir = Files.createTempDirectory("A1-conf");
    }

    @Test
    void storedValuesDecryptOnlyWithTheirInstallKey() throws Exception {
        // The key is the SHA of "install-time", and the same SHA goes into agentkey below, so
        // AgentConf decrypts with the install key.
        EncDecUtil.init(EncDecType.STATIC_ENC, EncDecUtil.getSHA("install-time"));
        String stored = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, "my_access_key+/=", true);
        // The plaintext holds +, / and =, but the stored form must hold none of them.
        assertFalse(stored.contains("+") || stored.contains("/") || stored.contains("="), stored);

        Path conf = write("agent-config.xml", "<agent><agentkey>" + EncDecUtil.getSHA("install-time") + "</agentkey><enc_api_key>" + stored + "</enc_api_key></agent>");
        assertEquals("my_access_key+/=", new AgentConf(conf.toString()).getDecryptedEncApiKey());

        // Same ciphertext under another agentkey. assertNotEquals also passes if the result is
        // null.
        Path other = write("other.xml", "<agent><agentkey>" + EncDecUtil.getSHA("other") + "</agentkey><enc_api_key>" + stored + "</enc_api_key></agent>");
        assertNotEquals("my_access_key+/=", new AgentConf(other.toString()).getDecryptedEncApiKey());
    }

    @Test
    @SuppressWarnings("unchecked")
    void parserKeepsEveryOccurrenceWithAttributesAndChildren() throws Exception {
        // Two policy elements. The first has two direct children that differ only in attribute f;
        // the second has only text.
        Path xml = write("policy-a.xml", "<policies><policy name=\"a\"><direct f=\"1\"/><direct f=\"2\"/></policy>"
                + "<policy name=\"b\">text</policy></policies>");
        // The map goes from element name to a list of occurrences in document order. Each
        // occurrence is an EnumMap holding attributes, sub-nodes and node value.
        Map<String, List<EnumMap<XMLParserKey, Object>>> map = new XmlParser(xml.toString()).parse().xmlAsMap();
        List<EnumMap<XMLParserKey, Object>> policies = map.get("policy");
        assertEquals(2, policies.size());
        assertEquals("a", ((Map<String, String>) policies.get(0).get(XMLParserKey.ATTRIBUTES)).get("name"));
        HashMap<String, List<EnumMap<XMLParserKey, Object>>> children = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) policies.get(0).get(XMLParserKey.SUB_NODE);
        // get(1) is the second direct, with f="2", so repeated children are kept rather than
        // overwritten.
        assertEquals("2", ((Map<String, String>) children.get("direct").get(1).get(XMLParserKey.ATTRIBUTES)).get("f"));
        assertEquals("text", policies.get(1).get(XMLParserKey.NODE_VALUE));
        // policy occurs twice, so getTextValue gives null.
        assertNull(new XmlParser(xml.toString()).parse().getTextValue("policy"));

        assertTrue(SyncManager.validateXmlFiles(dir.toString()));
        // The broken file stays in dir for the rest of the run.
        write("policy-broken.xml", "<policies><policy>");
        assertFalse(SyncManager.validateXmlFiles(dir.toString()));
        assertFalse(SyncManager.validateXmlFiles(dir.resolve("policy-missing.xml").toString()));
    }

    /**
     * Outside a sync run (TCP deleteServer, the proxy's start check) the values are still stored,
     * under the names AgentConf reads.
     */
    @Test
    void serverValuesAreStoredUnderTheNamesTheAgentReads() throws Exception {
        // Port 1, since this test starts no server.
        writeConf(1);
        // Keys use the server's names; each is read back through an AgentConf getter.
        SyncManager.saveNreload(new JSONObject().put("IS_ENABLED", false).put("CA_KEY", "ca-secret").put("MITM", 1)
                .put("POLICY_1_UPDATE_TIME", 11L).put("POLICY_2_UPDATE_TIME", 12L)
                .put("SSL_CONNECT_TIMEOUT", 30).put("WEBSOCKET_CONNECT_TIMEOUT", 40).put("WEBSOCKET_MAXFRAME_PAYLOAD", 64));
        AgentConf conf = AgentProperty.conf();
        assertFalse(conf.getEnabledStatus());
        assertEquals("ca-secret", conf.getDecryptedCAKey());
        assertEquals(1, conf.getMitm());
        assertEquals(11L, conf.policy1UpdateTime());
        assertEquals(12L, conf.policy2UpdateTime());
        // Int values sent by the server are read back as longs: 30 becomes 30L.
        assertEquals(30L, conf.sslConnectTimeOut());
        assertEquals(40L, conf.websocketConnectTimeOut());
        // The payload is stored in KB: 64 reads back as 65536 bytes.
        assertEquals(64 * 1024, conf.websocketMaxFramePayLoadInBytes());
    }

    @Test
    void syncFailsWhenTheVersionCheckOrAnyPartFails() throws Exception {
        // A HashMap so puts change what the live server answers. checkVersion is absent at first,
        // so it gets 500.
        Map<String, String> answers = new HashMap<>(Map.of("requestConf", "{}", "matchVersion", "{\"RESTART_SYNC\":false}"));
        HttpServer server = serve(answers);
        try {
            writeConf(server.getAddress().getPort());
            AgentServerSync sync = new AgentServerSync();
            assertFalse(sync.syncAll());
            // A failed version check gives the generic SYNC_ERROR.
            assertEquals(CasbAdsStatusCodes.SYNC_ERROR, sync.syncErrorStatus);

            // the app list fails, the general conf after it succeeds: the sync still fails
            answers.put("checkVersion", "{\"MODIFIED_CONF_LIST\":[\"AA\",\"GENERAL\"]}");
            // requestAA has no answer, so the AA download gets 500, and the status names the AA
            // part.
            sync = new AgentServerSync();
            assertFalse(sync.syncAll());
            assertEquals(CasbAdsStatusCodes.SYNC_ERROR_AA, sync.syncErrorStatus);
        } finally {
            server.stop(0);
        }
    }

    /** A THREAT part the server does not answer fails the sync with the generic error code. */
    @Test
    void threatPartThatFailsIsReportedAsASyncError() throws Exception {
        // THREAT is listed as modified, but requestThreat has no answer.
        HttpServer server = serve(new HashMap<>(Map.of("checkVersion", "{\"MODIFIED_CONF_LIST\":[\"THREAT\"]}",
                "matchVersion", "{\"RESTART_SYNC\":false}")));
        try {
            writeConf(server.getAddress().getPort());
            AgentServerSync sync = new AgentServerSync();
            assertFalse(sync.syncAll());
            assertEquals(CasbAdsStatusCodes.SYNC_ERROR, sync.syncErrorStatus);
        } finally {
            server.stop(0);
        }
    }

    /** The live app list is released once the new one test-loads; a later failure loads it again. */
    @Test
    void syncFailingAfterTheAppListKeepsTheLiveListLoaded() throws Exception {
        // AA gets a valid MapDB file holding new.example; POLICY_1 gets broken XML.
        HttpServer server = serve(new HashMap<>(Map.of("checkVersion", "{\"MODIFIED_CONF_LIST\":[\"AA\",\"POLICY_1\"]}",
                "matchVersion", "{\"RESTART_SYNC\":false}", "requestAA", mapdb(dir.resolve("aa.mapdb"), "new.example"),
                "requestPolicy1", "<policies><policy>")));
        try {
            writeConf(server.getAddress().getPort());
            // The live list on disk holds old.example and is loaded before the sync.
            mapdb(Paths.get(CasbPath.mapdb_appauthorized), "old.example");
            AppAuthorizedManager.loadFile(true);
            AgentServerSync sync = new AgentServerSync();
            assertFalse(sync.syncAll());
            assertEquals(CasbAdsStatusCodes.SYNC_ERROR_POLICY_1, sync.syncErrorStatus);
            // After the POLICY_1 failure, the old list is authorized again.
            assertTrue(AppAuthorizedManager.isAuthorized("old.example"));
        } finally {
            server.stop(0);
        }
    }

    /** A download counts the bytes it reads, however short each read is, against its 100 MB limit. */
    @Test
    void downloadReadOneByteAtATimeIsNotTooBig() throws Exception {
        // Every read returns at most one byte, so the copy makes 200,000 one-byte reads and must
        // still write all 200,000 bytes.
        InputStream oneByte = new FilterInputStream(new ByteArrayInputStream(new byte[200_000])) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AgentHttpClient.readAndWriteToStream(oneByte, out, "trickle");
        assertEquals(200_000, out.size());
    }

    /** A conf without a proxy port reads as no port, on every call. */
    @Test
    void proxyPortIsNullOnEveryReadWithoutAProxy() throws Exception {
        writeConf(1);
        // Called twice so the second read, not just the first, is checked.
        assertNull(AgentProperty.conf().getProxyPort());
        assertNull(AgentProperty.conf().getProxyPort());
    }

    /** ata (advanced threat purchased) follows the server's ATA answer to the THREAT part. */
    @Test
    void threatPartCarriesTheServersPurchaseFlagIntoTheConf() throws Exception {
        Map<String, String> answers = new HashMap<>(Map.of("checkVersion", "{\"MODIFIED_CONF_LIST\":[\"THREAT\"]}",
                "matchVersion", "{\"RESTART_SYNC\":false}", "requestThreat", "{\"ATA\":true,\"THREAT_OAUTH_TOKEN\":\"t\"}"));
        HttpServer server = serve(answers);
        try {
            writeConf(server.getAddress().getPort());
            // The fresh conf from writeConf has no ATA value, so it reads false.
            assertFalse(AgentProperty.conf().isAdvancedThreatPurchased());
            assertTrue(new AgentServerSync().syncAll());
            assertTrue(AgentProperty.conf().isAdvancedThreatPurchased());

            // Same server, changed answer: the next sync gets ATA false.
            answers.put("requestThreat", "{\"ATA\":false,\"THREAT_OAUTH_TOKEN\":\"t\"}");
            assertTrue(new AgentServerSync().syncAll());
            assertFalse(AgentProperty.conf().isAdvancedThreatPurchased());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A server answering each call with the body given for it (its chars as ISO-8859-1 bytes, marked
     * as a file for the downloads), 500 for the others.
     */
    private static HttpServer serve(Map<String, String> answers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path minus the API prefix is the map key; /api/agent/webgateway/checkVersion
            // becomes "checkVersion".
            String body = answers.get(ex.getRequestURI().getPath().replace("/api/agent/webgateway/", ""));
            ex.getResponseHeaders().add("IS_FILE", "true");
            // -1 sends no body with the 500. ISO-8859-1 writes one byte per char, so body.length()
            // equals the byte count.
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length());
            if (body != null) {
                ex.getResponseBody().write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
            ex.close();
        });
        server.start();
        return server;
    }

    private static void writeConf(int serverPort) throws Exception {
        // Re-keys EncDecUtil with k1, which matches the agentkey written into the conf.
        Files.createDirectories(Paths.get(CasbPath.confDir));
        EncDecUtil.init(EncDecType.STATIC_ENC, "k1");
        // server_protocol, server_name and server_port point the sync at the stub on the given
        // port.
        Files.writeString(Paths.get(CasbPath.conf_xml), "<agent><agentkey>k1</agentkey><enc_api_key>"
                + EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, "key", true) + "</enc_api_key><enable_status>true</enable_status>"
                + "<mitm>0</mitm><server_protocol>http</server_protocol><server_name>127.0.0.1</server_name><server_port>" + serverPort
                + "</server_port><agent_proxy_hostname>gw</agent_proxy_hostname><feed_version>0</feed_version></agent>");
        // Rereads the file, so AgentProperty.conf() reflects the conf just written.
        AgentProperty.initialize();
    }

    /** An app list as the server sends it: a 1 MB MapDB file with the set "domainsSet". */
    @SuppressWarnings("unchecked")
    private static String mapdb(Path file, String domain) throws Exception {
        Files.createDirectories(file.getParent());
        DB db = DBMaker.fileDB(file.toFile()).allocateStartSize(1024 * 1024).make();
        ((Set<String>) db.hashSet("domainsSet").createOrOpen()).add(domain);
        db.close();
        // ISO-8859-1 maps each byte to one char, so serve writes back exactly the file's bytes.
        return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
    }

    private static Path write(String name, String content) throws Exception {
        // Overwrites any earlier file of the same name in dir.
        return Files.writeString(dir.resolve(name), content);
    }
}

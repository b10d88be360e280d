/*
 * Drives ThreatFeedMonitor against a local HTTPS server that serves feed files from a temporary
 * directory in 64-byte parts, then checks the stored versions, the lookups of hosts and their
 * parent domains, and their use in a session's audit record and a domain_reputation policy. The
 * tests run in Order and share the feed directory, the stored feed content and the versions kept
 * in the agent config, so each run of the monitor picks up only the files added since the previous
 * one. The ata purchase flag is switched through the config each test writes.
 */
package com.calvodex.dsp.casb.zcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.manage.ThreatFeedMonitor;
import com.calvodex.dsp.casb.threat.ThreatManagementAPI;
import com.calvodex.dsp.casb.threat.constants.ThreatFeedType;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;
import com.calvodex.dsp.casb.threat.utils.ThreatUtils;
import com.sun.net.httpserver.HttpServer;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stub.threatfeeduds.ThreatFeedUdsServer;

/**
 * The threat feed as ThreatFeedMonitor polls it (the feed service is the stand-in, serving small
 * parts): token, feed parts into the MapDB store, versions in agent-config.xml, then the lookups
 * of a host and its parent domains in the audit record and the domain_reputation policy. The
 * purchase flag ata is set by the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreatFeedTest {

    /**
     * The header's column names set the order of the tab-separated fields in each row, and
     * CATEGORIES maps numeric ids to names; row writes fields in this order.
     */
    private static final String HEADER = "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":{\"1\":\"Business\",\"3\":\"Real Estate\",\"56\":\"Malware Sites\"}},{\"_NAME\":\"REPUTATION\"}]\n";
    /**
     * Config fragment that sets the purchase flag and the url feed type, shared by the paid runs.
     */
    private static final String PAID = "<ata>true</ata><feed_type>url</feed_type>";

    @TempDir
    static File feeds;
    private static HttpServer server;

    @BeforeAll
    static void setUp() throws Exception {
        ZcpTestHome.conf("<ata>false</ata>");
        // Serves the files under feeds from a free port in 64-byte parts.
        server = new ThreatFeedUdsServer(feeds, 64).start(0);
        ZcpTestHome.trustSelfSignedServers();
        // The refresh token on disk matches the token given to ThreatUtils below.
        ZcpTestHome.write(feeds + "/threat/refresh_token", "refresh-1");
        // Full feed 5 holds two hosts and update 6 adds a third; after the first paid run the
        // versions must be 6 overall and 5 full.
        ZcpTestHome.write(feeds + "/threat/URL/5_FULL.txt", HEADER + row("bad.example", "56,3", 12) + row("good.example", "1", 90));
        ZcpTestHome.write(feeds + "/threat/URL/6_UPDATE.txt", HEADER + row("worse.test", "56", 5));
        ThreatUtils.setThreatFeedsURL("https://localhost:" + server.getAddress().getPort() + "/threat");
        ThreatUtils.setThreatAuthToken("refresh-1");
        // Resetting the stored URL version to 0 makes the first paid run load every feed part from
        // the start.
        MapDBThreatContent.setCurrentVersion(ThreatFeedType.URL, 0L);
        // The policy blocks when domain_reputation is below 30: bad.example at 12 is blocked and
        // good.example at 90 is not.
        ZcpTestHome.write(CasbPath.policy2Dir + "policy-threat.xml", "<policies><policy name=\"low_reputation\" customer_policy_name=\"Low reputation,\">"
                + "<request_filter><direct operation_type=\"long\" fieldname=\"domain_reputation\" operation=\"less_than\" fieldvalue=\"30\"/></request_filter>"
                + "<actions_list><action name=\"block\"/></actions_list></policy></policies>");
        ZcpTestHome.write(CasbPath.policy1File, "<policies></policies>");
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop(0);
        // The threat policy file is removed and policies reloaded so later test classes do not see
        // the low_reputation policy.
        Files.deleteIfExists(new File(CasbPath.policy2Dir + "policy-threat.xml").toPath());
        PolicyManager.reLoadPolicies();
    }

    private static String row(String host, String categories, int reputation) {
        // Rows hold the hash of the host rather than its name, then the comma-separated category
        // ids and the reputation, separated by tabs.
        return ThreatManagementAPI.getURLHash(host) + "\t" + categories + "\t" + reputation + "\n";
    }

    private static Session request(String host) {
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setHostAndPort(new HostAndPort(host, 443, "https"));
        Session session = new Session(cache).withRemoteAddress(new InetSocketAddress("127.0.0.1", 40000)).initializeNewFlowRequest();
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        request.headers().add("host", host);
        session.requestReceived(request);
        return session;
    }

    @Test
    @Order(1)
    void unpaidGatewayNeitherPollsNorLooksUp() throws Exception {
        ZcpTestHome.conf("<ata>false</ata><feed_type>url</feed_type><feed_version>0</feed_version><feed_current_full_version>0</feed_current_full_version>");
        // With ata false the run must leave the version at 0, and even a host in the feed files is
        // not found.
        new ThreatFeedMonitor().run();
        assertEquals("0", AgentProperty.conf().getThreatFeedsVersion());
        assertFalse(AgentProperty.conf().isAdvancedThreatPurchased());
        assertFalse(ThreatManagementAPI.getThreatDataFor("bad.example").getBoolean("IS_FOUND_DATA"));
    }

    @Test
    @Order(2)
    void feedPartsLoadAndLookupsFillAuditAndPolicy() throws Exception {
        ZcpTestHome.conf(PAID + "<feed_version>0</feed_version><feed_current_full_version>0</feed_current_full_version>");
        new ThreatFeedMonitor().run();

        assertEquals("6", AgentProperty.conf().getThreatFeedsVersion());
        assertEquals("5", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        // The lookup trims scheme, www, port and path to bad.example; its category ids 56,3
        // resolve to Malware Sites and Real Estate through the header mappings.
        JSONObject found = ThreatManagementAPI.getThreatDataFor("https://www.bad.example:443/x");
        assertEquals(12, found.getInt("DOMAIN_REPUTATION"));
        assertEquals("bad.example", found.getString("TRIMMED_URL"));
        assertEquals("Malware Sites", found.getString("URL_CATEGORY"));
        assertEquals("[\"Malware Sites\",\"Real Estate\"]", found.getString("DOMAIN_CATEGORIES"));
        assertEquals(5, ThreatManagementAPI.getThreatDataFor("worse.test").getInt("DOMAIN_REPUTATION"));
        // A host with no row gets reputation -1 and IS_FOUND_DATA false.
        JSONObject unknown = ThreatManagementAPI.getThreatDataFor("example.org");
        assertEquals(-1, unknown.getInt("DOMAIN_REPUTATION"));
        assertFalse(unknown.getBoolean("IS_FOUND_DATA"));

        // Reloading picks up the low_reputation policy written in setUp.
        PolicyManager.reLoadPolicies();
        Session bad = request("www.bad.example");
        assertTrue(bad.failureReason().contains("Low reputation"), bad.failureReason());
        JSONObject audit = bad.getFlowRequest().getDataJson();
        assertEquals(12, audit.getInt("DOMAIN_REPUTATION"));
        assertEquals("Malware Sites", audit.getString("URL_CATEGORY"));
        // good.example at reputation 90 passes, leaving an empty failure reason.
        assertEquals("", request("good.example").failureReason());
    }

    @Test
    @Order(3)
    void newFullFeedReplacesTheOldVersion() throws Exception {
        // Full feed 7 holds only good.example, so after the run bad.example is no longer found: a
        // new full feed replaces the old content instead of merging with it.
        ZcpTestHome.write(feeds + "/threat/URL/7_FULL.txt", HEADER + row("good.example", "1", 80));
        new ThreatFeedMonitor().run();

        assertEquals("7", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        assertEquals(80, ThreatManagementAPI.getThreatDataFor("good.example").getInt("DOMAIN_REPUTATION"));
        assertFalse(ThreatManagementAPI.getThreatDataFor("bad.example").getBoolean("IS_FOUND_DATA"));
    }

    /** Feed parts are cut at byte offsets; a character cut at a part edge is joined back whole. */
    @Test
    @Order(4)
    void categoryNameSplitAcrossPartsIsKeptByteForByte() throws Exception {
        String name = "\u20ac".repeat(60); // 180 bytes: a 64-byte part edge cuts a character
        // The name sits inside the header line, so it spans several 64-byte parts of the file.
        ZcpTestHome.write(feeds + "/threat/URL/8_FULL.txt", "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":{\"9\":\"" + name + "\"}},{\"_NAME\":\"REPUTATION\"}]\n"
                + row("euro.example", "9", 50));
        new ThreatFeedMonitor().run();
        assertEquals("8", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        // The whole name must match exactly, so a character cut at a part edge and not joined back
        // fails this check.
        assertEquals(name, ThreatManagementAPI.getThreatDataFor("euro.example").getString("URL_CATEGORY"));
    }

    /** A feed whose CATEGORIES carries no _MAPPINGS loads, and its hosts keep their reputation. */
    @Test
    @Order(5)
    void feedWithoutMappingsIsLoaded() throws Exception {
        // Category id 1 has no name to map to, yet the row is stored with its reputation of 40.
        ZcpTestHome.write(feeds + "/threat/URL/9_FULL.txt", "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"CATEGORIES\"},{\"_NAME\":\"REPUTATION\"}]\n"
                + row("plain.example", "1", 40));
        new ThreatFeedMonitor().run();
        assertEquals("9", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        assertEquals(40, ThreatManagementAPI.getThreatDataFor("plain.example").getInt("DOMAIN_REPUTATION"));
    }

    /** A row whose last field, CATEGORIES, is empty (split drops it) loads as a row without categories. */
    @Test
    @Order(6)
    void rowWithEmptyLastCategoriesIsLoaded() throws Exception {
        // Here REPUTATION comes before CATEGORIES, so the header order, not a fixed layout, makes
        // 33 the reputation and the empty trailing field the categories.
        ZcpTestHome.write(feeds + "/threat/URL/10_FULL.txt", "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"REPUTATION\"},{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":{\"1\":\"Business\"}}]\n"
                + ThreatManagementAPI.getURLHash("nocat.example") + "\t33\t\n");
        new ThreatFeedMonitor().run();
        assertEquals("10", AgentProperty.conf().getThreatFeedscurrentFullVersion());
        // The reputation of 33 from the second column is stored even though the row has no
        // categories.
        assertEquals(33, ThreatManagementAPI.getThreatDataFor("nocat.example").getInt("DOMAIN_REPUTATION"));
    }
}

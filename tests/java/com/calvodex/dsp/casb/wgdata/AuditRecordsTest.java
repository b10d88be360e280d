/*
 * Drives audit flows through Session, the FlowRequestManager writers and the DumpDataToServer
 * dispatcher. Their posts go to an in-process HttpServer on loopback that records each form it
 * accepts. setUp runs once: it starts the endpoint, points CasbPath conf and policy folders at a
 * temp home, writes a config aimed at the endpoint and loads empty policies. Each test gets a new
 * temp folder as CasbPath.tmpDir. After each test the audit skip flag is cleared, the dispatcher
 * and file dumper are stopped and their writer threads joined. Results are read from files in
 * temp, from collector arrays or from the queue of received forms.
 */
package com.calvodex.dsp.casb.wgdata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.gateway.db.GatewayData;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerTrafficCounter;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.manage.DiskSpaceMonitor;
import com.calvodex.dsp.casb.wgdata.obj.FlowRequestCollector;
import com.calvodex.dsp.casb.wgdata.obj.FlowRequestToFile;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Audit records as the agent joins them: flows recorded on a Session, committed to the
 * FlowRequestManager writers, written to temp/ and sent to the management server by the
 * dispatcher (here an in-test HTTP endpoint).
 */
class AuditRecordsTest {

    /**
     * Holds four CasbPath values, restored by index in tearDown.
     */
    private static final String[] SAVED = new String[4];
    /**
     * The status the endpoint answers with; tests set 500 to make uploads fail, and it is reset to
     * 200 before each test.
     */
    private static final AtomicInteger STATUS = new AtomicInteger(200);
    /**
     * Gets one form per post answered below 400, so failed attempts never appear here.
     */
    private static final LinkedBlockingQueue<Map<String, String>> RECEIVED = new LinkedBlockingQueue<>();
    private static HttpServer server;
    private static Path home;
    private static Path temp;

    @BeforeAll
    static void setUp() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("F-home").toString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/agent/webgateway/", exchange -> {
            Map<String, String> form = new HashMap<>();
            form.put("path", exchange.getRequestURI().getPath());
            // The body is split as form data: first on "&", then at the first "=", e.g.
            // "LOG_TYPE=casbraw&x" gives LOG_TYPE=casbraw and x with an empty value; a field named
            // path would replace the request path stored above.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            int status = STATUS.get();
            if (status < 400) {
                RECEIVED.add(form);
            }
            byte[] body = "{}".getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        home = Files.createTempDirectory("F-audit");
        SAVED[0] = CasbPath.conf_xml;
        SAVED[1] = CasbPath.tmpDir;
        SAVED[2] = CasbPath.policy1Dir;
        SAVED[3] = CasbPath.policy2Dir;
        CasbPath.conf_xml = home.resolve("agent-config.xml").toString();
        // no policies: the flows pass the policy checks untouched
        CasbPath.policy1Dir = Files.createDirectories(home.resolve("policy_1")) + File.separator;
        CasbPath.policy2Dir = Files.createDirectories(home.resolve("policy_2")) + File.separator;
        // isZcp false is the baseline config; tests that change it call conf again in finally.
        conf("<isZcp>false</isZcp>");
        PolicyManager.reLoadPolicies();
    }

    /** Writes agent-config.xml pointing at the in-test server, with the given extra elements, and loads it. */
    private static void conf(String extra) throws Exception {
        // The agent key is the SHA of a fixed string, and EncDecUtil is initialized with it before
        // encrypting, so enc_api_key can be decrypted with the agentkey written into the same
        // file.
        String agentKey = EncDecUtil.getSHA("audit-test");
        EncDecUtil.init(EncDecType.STATIC_ENC, agentKey);
        // server_name and server_port point at the in-test endpoint, so uploads and status reports
        // from the agent land in RECEIVED.
        Files.writeString(Path.of(CasbPath.conf_xml), "<agent><agentkey>" + agentKey + "</agentkey>"
                + "<enc_api_key>" + EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, "audit-key", true) + "</enc_api_key>"
                + "<agent_alias>gw-test</agent_alias><agent_proxy_hostname>gw-test</agent_proxy_hostname>"
                + "<server_protocol>http</server_protocol><server_name>" + InetAddress.getLoopbackAddress().getHostAddress()
                + "</server_name><server_port>" + server.getAddress().getPort() + "</server_port><build>1.1.3.2</build>" + extra + "</agent>");
        AgentProperty.initialize();
    }

    @AfterAll
    static void tearDown() {
        // stop(0) closes the endpoint without waiting for open exchanges.
        server.stop(0);
        CasbPath.conf_xml = SAVED[0];
        CasbPath.tmpDir = SAVED[1];
        CasbPath.policy1Dir = SAVED[2];
        CasbPath.policy2Dir = SAVED[3];
    }

    @BeforeEach
    void freshTempFolder() throws Exception {
        // A fresh folder under home per test, so files from one test never reach the next.
        temp = Files.createTempDirectory(home, "temp");
        // The trailing separator matters because tmpDir is joined directly with file names.
        CasbPath.tmpDir = temp + File.separator;
        STATUS.set(200);
        RECEIVED.clear();
    }

    @AfterEach
    void stopThreads() throws Exception {
        // Clears the skip flag set by the routing and disk space tests, so later tests do not drop
        // their flows.
        CasbConstant.skipAudit(false);
        DumpDataToServer.stopDataDispatcher();
        FlowRequestManager.stopFlowRequestFileDumper();
        // Joins each writer with a 10 s limit; flowRequestToFile is null when the dumper never
        // started.
        for (FlowRequestCollector collector : List.of(FlowRequestManager.getRawFlowRequestCollector(), FlowRequestManager.getUploadFlowRequestCollector())) {
            if (collector.flowRequestToFile() != null) {
                collector.flowRequestToFile().join(10_000);
            }
        }
    }

    @Test
    void exchangesOnOneConnectionAreCommittedAndWrittenToTemp() throws Exception {
        FlowRequestManager.startFlowRequestFileDumper();
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setServerChannelId("c1");
        cache.setHostAndPort(new HostAndPort("origin.test", 80, "http://"));
        // Building the channel puts ServerTrafficCounter in a pipeline before the session is read
        // from the cache; bytes written inbound here become UPLOAD_SIZE.
        EmbeddedChannel clientSide = new EmbeddedChannel(new ServerTrafficCounter(cache));
        Session session = cache.session();
        // A check interval of 0 means the counter runs no periodic timer.
        ChannelTrafficShapingHandler originCounter = new ChannelTrafficShapingHandler(0L);
        EmbeddedChannel originSide = new EmbeddedChannel(originCounter);
        // Bytes read on originSide become DOWNLOAD_SIZE, as assertRecord checks with 900 and 60.
        session.setClientTrafficCounter(originCounter.trafficCounter());

        exchange(clientSide, originSide, session, HttpMethod.GET, "/first", 120, HttpResponseStatus.OK, 900);
        exchange(clientSide, originSide, session, HttpMethod.POST, "/second", 4000, HttpResponseStatus.CREATED, 60);
        // Both exchanges are committed together, so the file's first line holds one JSON array
        // with the two records in order.
        session.commitCurrentFlowToDB(true);

        // waitForFile returns the single casb_ file once the raw writer is done with it.
        JSONArray records = new JSONArray(Files.readAllLines(waitForFile("casb_")).get(0));
        assertEquals(2, records.length());
        assertRecord(records.getJSONObject(0), "GET", "/first", 200, 120, 900);
        // Here the sizes are 4000 up and 60 down, so TOTAL_SIZE must be 4060.
        assertRecord(records.getJSONObject(1), "POST", "/second", 201, 4000, 60);
    }

    @Test
    void dispatcherKeepsAFileWhileTheServerFailsAndSendsItOnceBack() throws Exception {
        JSONArray records = new JSONArray().put(new JSONObject().put("REQUEST_URI", "/kept"));
        // The upload file is placed before the dumper starts, so the dispatcher finds it as
        // pending work.
        Files.writeString(temp.resolve("upload_7.tmp"), records + "\n");
        FlowRequestManager.startFlowRequestFileDumper();
        STATUS.set(500);
        DumpDataToServer.startDataDispatcher();

        // The counter shows a failed send, and the original name vanishing shows the file was
        // picked up; the next checks confirm it was kept under a new upload_ number, not dropped.
        waitFor(() -> CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL) > 0 && !Files.exists(temp.resolve("upload_7.tmp")));
        // after ten failures the workers pause for 30 s; a restart of the dispatcher (as the gateway
        // START does) sends at once
        DumpDataToServer.stopDataDispatcher();
        // Exactly one file must remain after the dispatcher stops.
        File[] kept = temp.toFile().listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName().matches("upload_\\d+\\.tmp"));

        STATUS.set(200);
        DumpDataToServer.startDataDispatcher();
        // The raw post is expected within 20 s of the restart, then the upload post within 10 s
        // more.
        Map<String, String> raw = RECEIVED.poll(20, TimeUnit.SECONDS);
        Map<String, String> upload = RECEIVED.poll(10, TimeUnit.SECONDS);
        // an upload file goes out twice on-premise: as a raw log, then as an upload log
        assertEquals("casbraw", raw.get("LOG_TYPE"));
        assertEquals("log360", upload.get("LOG_TYPE"));
        assertEquals(records.toString(), new JSONArray(upload.get("REPORT_DATA")).toString());
        // The raw post carries the decrypted API key, matching the value encrypted in conf.
        assertEquals("audit-key", raw.get("encapiKey"));
        // Once both sends succeed, the file is removed from temp.
        waitFor(() -> temp.toFile().list().length == 0);
        // The fail counter returns to 0 after a successful send.
        assertEquals(0L, CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL));
    }

    @Test
    void tempFileMonitorWritesAHeartbeatOnlyOnceAuditHasStarted() throws Exception {
        FlowRequestManager.startFlowRequestFileDumper();
        AgentProperty.conf().setIsAuditStarted(Boolean.FALSE);
        TempFileMonitor.startThread();
        try {
            // The interrupt makes the monitor check at once instead of after its wait; 1.5 s later
            // no file may exist while audit is not started.
            TempFileMonitor.getInstance().interrupt();
            Thread.sleep(1500);
            assertEquals(0, temp.toFile().list().length);

            AgentProperty.conf().setIsAuditStarted(Boolean.TRUE);
            TempFileMonitor.getInstance().interrupt();
            // Once audit has started, the heartbeat is a casb_ file holding only an empty JSON
            // array.
            assertEquals("[]", Files.readString(waitForFile("casb_")).trim());
        } finally {
            TempFileMonitor.getInstance().shutDownThread();
        }
    }

    @Test
    void flowsAreRoutedByTagDownloadAndDiskSpace() throws Exception {
        FlowRequestCollector rawCollector = FlowRequestManager.getRawFlowRequestCollector();
        FlowRequestCollector uploadCollector = FlowRequestManager.getUploadFlowRequestCollector();
        // Reading with a very large count drains any records left by earlier tests, so only this
        // test's flows are counted.
        rawCollector.getFlowRequestASArray(Integer.MAX_VALUE - 1);
        uploadCollector.getFlowRequestASArray(Integer.MAX_VALUE - 1);

        // a tagged flow is long-term data, unless its uploaded file is a "blob"
        committed("/tagged", s -> s.tagFilter("casb_test"));
        // committed builds a fresh cache, channel and session for every flow.
        committed("/blob", s -> {
            s.tagFilter("casb_test");
            s.uploadedFileDetails().setUploadFileName("blob");
        });
        // a download goes to the upload log only with a file name
        committed("/report.pdf", s -> {
            s.isFileDownload(true);
            s.uploadedFileDetails().setDownloadFileName("report.pdf");
        });
        committed("/nameless", s -> {
            s.isFileDownload(true);
            s.uploadedFileDetails().setDownloadFileName("-");
        });
        // Tagged and named downloads go to the upload collector; the blob and the "-" download go
        // to raw.
        assertEquals(List.of("/tagged", "/report.pdf"), uris(uploadCollector));
        assertEquals(List.of("/blob", "/nameless"), uris(rawCollector));

        // low disk space drops every flow
        CasbConstant.skipAudit(true);
        // Both a tagged and an untagged flow must leave both collectors empty while audit is
        // skipped.
        committed("/skipped", s -> s.tagFilter("casb_test"));
        committed("/skipped", s -> { });
        assertTrue(rawCollector.isEmpty() && uploadCollector.isEmpty());
    }

    @Test
    void requestsReadInsideAConnectTunnelAreMarkedIntercepted() {
        FlowRequestCollector rawCollector = FlowRequestManager.getRawFlowRequestCollector();
        rawCollector.getFlowRequestASArray(Integer.MAX_VALUE - 1);
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setHostAndPort(new HostAndPort("origin.test", 443, "https://"));
        // The channel is built only so the cache gets a pipeline before its session is read; the
        // object is not kept.
        new EmbeddedChannel(new ServerTrafficCounter(cache));
        Session session = cache.session().initializeNewFlowRequest();
        HttpRequest connect = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, "origin.test:443");
        // The CONNECT is both announced and recorded as a request, so it becomes the first record.
        session.connectReceived(connect);
        session.requestReceived(connect);
        // A second flow on the same session is the request read inside the tunnel, with only a
        // path as its URI.
        session.initializeNewFlowRequest().requestReceived(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/inside"));
        session.commitCurrentFlowToDB(true);

        JSONArray records = rawCollector.getFlowRequestASArray(Integer.MAX_VALUE - 1);
        assertEquals("CONNECT", records.getJSONObject(0).get(GatewayData.REQUEST_METHOD.toString()));
        assertEquals("/inside", records.getJSONObject(1).get(GatewayData.REQUEST_URI.toString()));
        for (int i = 0; i < 2; i++) {
            // Both records, the CONNECT itself included, carry the tunnel target and both SSL
            // flags.
            assertEquals("origin.test:443", records.getJSONObject(i).get(GatewayData.CONNECT_URI.toString()));
            assertTrue(records.getJSONObject(i).getBoolean(GatewayData.IS_SSL.toString()));
            assertTrue(records.getJSONObject(i).getBoolean(GatewayData.IS_SSL_INTERCEPTED.toString()));
        }
    }

    @Test
    void lowDiskSpacePausesAuditAndIsReported() throws Exception {
        try {
            // Long.MAX_VALUE / 2^31 is 4294967295 (2^32 − 1), a minimum this test expects the
            // host's free space not to reach.
            conf("<isZcp>false</isZcp><min_diskspace_for_auditing>" + Long.MAX_VALUE / (1L << 31) + "</min_diskspace_for_auditing>");
            DiskSpaceMonitor.monitorDiskSpace();
            assertTrue(CasbConstant.skipAudit());
            // Switching audit off is reported to the endpoint with status 600105; switching it
            // back is expected to report 600108.
            assertEquals("600105", RECEIVED.poll(10, TimeUnit.SECONDS).get("DISK_SPACE_LOW_STATUS"));

            // A minimum of 0 is met by any free space, so audit resumes.
            conf("<isZcp>false</isZcp><min_diskspace_for_auditing>0</min_diskspace_for_auditing>");
            DiskSpaceMonitor.monitorDiskSpace();
            assertFalse(CasbConstant.skipAudit());
            assertEquals("600108", RECEIVED.poll(10, TimeUnit.SECONDS).get("DISK_SPACE_LOW_STATUS"));
        } finally {
            // Rewrites the baseline config even when an assertion fails, since the config is
            // shared by later tests.
            conf("<isZcp>false</isZcp>");
        }
    }

    @Test
    void zcpFilesHoldOneRecordPerLineWithCountAndTimeAttributes() throws Exception {
        // Two records with TIME 1000 and 2000.
        JSONArray records = new JSONArray().put(new JSONObject().put("TIME", 1000L)).put(new JSONObject().put("TIME", 2000L));
        Path file = temp.resolve("casb_1.tmp");
        try {
            conf("<isZcp>true</isZcp>");
            // The attribute checks below run only when this call returns true.
            boolean attributes = FileHandler.writeFlowRequestToFile(file.toString(), records);
            // In zcp mode each record is written on its own line, not as one array.
            assertEquals(List.of(records.get(0).toString(), records.get(1).toString()), Files.readAllLines(file));
            // the count and time go in user attributes, where the file system has them
            if (attributes) {
                assertEquals("2", new String((byte[]) Files.getAttribute(file, "user:no_of_logs"), UTF_8));
                // no_of_logs holds the record count, 2, and time_of_logs holds 2000, the TIME of
                // the last record.
                assertEquals("2000", new String((byte[]) Files.getAttribute(file, "user:time_of_logs"), UTF_8));
            }
        } finally {
            conf("<isZcp>false</isZcp>");
        }
    }

    /** A write the device refuses (here: no space left) is reported as failed, not as written. */
    @Test
    void aFileThatCannotBeWrittenIsReportedAsFailed() {
        // /dev/full can be opened but every write fails for lack of space; the test is skipped
        // where it does not exist.
        assumeTrue(new File("/dev/full").exists());
        assertFalse(FileHandler.writeFlowRequestToFile("/dev/full", new JSONArray("[{\"REQUEST_METHOD\":\"GET\"}]")));
        assertFalse(FileHandler.writeToFile("/dev/full", "{}"));
    }

    private static void exchange(EmbeddedChannel clientSide, EmbeddedChannel originSide, Session session, HttpMethod method, String uri,
            int requestBytes, HttpResponseStatus status, int responseBytes) {
        // the bytes read from the client start the request, as the server pipeline sees them
        clientSide.writeInbound(Unpooled.wrappedBuffer(new byte[requestBytes]));
        // The new flow starts after the client bytes are counted, and those bytes are expected on
        // this flow's record.
        session.initializeNewFlowRequest();
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, "http://origin.test" + uri);
        request.headers().set("Host", "origin.test");
        session.requestReceived(request);
        // requestSent and responseSent stamp the OUT times that assertRecord compares with the IN
        // times.
        session.requestSent(request);
        originSide.writeInbound(Unpooled.wrappedBuffer(new byte[responseBytes]));
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        session.responseReceived(response);
        session.responseSent(response);
        // Clearing the embedded queues keeps read buffers from piling up between exchanges.
        clientSide.inboundMessages().clear();
        originSide.inboundMessages().clear();
    }

    private static void assertRecord(JSONObject record, String method, String uri, int status, long up, long down) {
        assertEquals(method, record.get(GatewayData.REQUEST_METHOD.toString()));
        // REQUEST_URI holds the full absolute URI the request was built with.
        assertEquals("http://origin.test" + uri, record.get(GatewayData.REQUEST_URI.toString()));
        assertEquals("origin.test", record.get(GatewayData.WS_HOST.toString()));
        assertEquals("origin.test", record.get(GatewayData.REQUEST_HEADERS_HOST.toString()));
        assertEquals(status, record.getInt(GatewayData.RESPONSE_STATUS_CODE.toString()));
        assertEquals(up, record.getLong(GatewayData.UPLOAD_SIZE.toString()));
        assertEquals(down, record.getLong(GatewayData.DOWNLOAD_SIZE.toString()));
        assertEquals(up + down, record.getLong(GatewayData.TOTAL_SIZE.toString()));
        // A plain http flow must have neither SSL flag set.
        assertFalse(record.getBoolean(GatewayData.IS_SSL.toString()) || record.getBoolean(GatewayData.IS_SSL_INTERCEPTED.toString()));
        long in = record.getLong(GatewayData.TIME_REQUEST_IN.toString());
        // in > 0 shows the request time was actually set.
        assertTrue(in > 0 && in <= record.getLong(GatewayData.TIME_REQUEST_OUT.toString()));
        assertTrue(record.getLong(GatewayData.TIME_RESPONSE_IN.toString()) <= record.getLong(GatewayData.TIME_RESPONSE_OUT.toString()));
    }

    private static void committed(String uri, java.util.function.Consumer<Session> mark) {
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setHostAndPort(new HostAndPort("origin.test", 80, "http://"));
        new EmbeddedChannel(new ServerTrafficCounter(cache));
        Session session = cache.session().initializeNewFlowRequest();
        session.requestReceived(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri));
        mark.accept(session);
        session.commitCurrentFlowToDB(true);
    }

    private static List<String> uris(FlowRequestCollector collector) {
        List<String> uris = new ArrayList<>();
        // Reading with a very large count drains the collector, so each call sees only flows
        // committed since the last read.
        JSONArray records = collector.getFlowRequestASArray(Integer.MAX_VALUE - 1);
        for (int i = 0; i < records.length(); i++) {
            uris.add(records.getJSONObject(i).getString(GatewayData.REQUEST_URI.toString()));
        }
        return uris;
    }

    private static Path waitForFile(String prefix) throws Exception {
        // The casb_ prefix selects the RAW writer; any other prefix selects UPLOAD.
        FlowRequestToFile writer = FlowRequestManager.getFlowRequestCollector(
                prefix.equals("casb_") ? com.calvodex.dsp.casb.constants.enumeration.CasbLogType.RAW
                        : com.calvodex.dsp.casb.constants.enumeration.CasbLogType.UPLOAD).flowRequestToFile();
        Path[] found = new Path[1];
        waitFor(() -> {
            // the writer wakes every 5 seconds; an interrupt only makes it look now
            writer.interrupt();
            File[] files = temp.toFile().listFiles((dir, name) -> name.startsWith(prefix));
            // A file counts as finished only when it is the single match, is non-empty, and the
            // writer's currentWritingFile() returns 0.
            found[0] = files.length == 1 && files[0].length() > 0 && writer.currentWritingFile() == 0 ? files[0].toPath() : null;
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails through assertFalse after 20 s.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertFalse(System.currentTimeMillis() > end, "timed out");
            Thread.sleep(100);
        }
    }
}

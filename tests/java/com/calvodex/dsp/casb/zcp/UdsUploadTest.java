/*
 * Runs the ZCP audit upload against a local https endpoint that records each request and replies
 * with a chosen status. setUp starts that endpoint and loads CasbLogType under an on-premise conf
 * before switching back to a ZCP conf. The tests then set the agent requirements, write a temp
 * file of records and call UDSCommunicator.sendProxyData. Each check reads the query, headers and
 * body the handler captured, plus the LOG_UPLOAD_FAIL counter. The last test loads the
 * requirements from the requirements file instead.
 */
package com.calvodex.dsp.casb.zcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.conf.uds.UDSCommunicator;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.wgdata.FileHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ZCP audit upload: a temp file of audit records goes zipped to UDS_URL with its headers, and the
 * answer drives the upload failure counter the dispatcher threads wait on.
 */
class UdsUploadTest {

    /**
     * The handler thread writes these static captures and the test reads them once sendProxyData
     * has returned, so each assertion sees only the latest request.
     */
    private static HttpServer uds;
    /**
     * The status code the handler replies with; each upload test sets it before sending.
     */
    private static final AtomicInteger answer = new AtomicInteger(200);
    private static String query;
    private static Headers headers;
    private static byte[] body;

    @BeforeAll
    static void setUp() throws Exception {
        uds = ZcpTestHome.httpsServer();
        uds.createContext("/uds", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer.get(), -1);
            exchange.close();
        });
        uds.start();
        ZcpTestHome.conf("");
        // CasbLogType takes its log names from the conf of the moment it is first used, once for
        // the JVM all tests share: it is loaded on-premise, as the other tests expect
        ZcpTestHome.write(CasbPath.conf_xml, "<agent><agentkey>on-premise</agentkey><isZcp>false</isZcp></agent>");
        AgentProperty.initialize();
        // Calling values() forces the enum to initialize now, while the on-premise conf is loaded.
        CasbLogType.values();
        // This restores the ZCP agent conf that sendProxyData and the encapiKey check rely on.
        ZcpTestHome.conf("");
    }

    @AfterAll
    static void tearDown() {
        uds.stop(0);
    }

    @Test
    void tempFileIsUploadedZippedWithItsHeaders() throws Exception {
        // Requirements are set in every test because they live in static state the tests share.
        ZcpTestHome.requirements("{\"UDS_URL\":\"https://127.0.0.1:" + uds.getAddress().getPort() + "/uds\",\"x-service\":\"casb-test\"}");
        String file = CasbPath.tmpDir + "casb_1.tmp";
        FileHandler.writeFlowRequestToFile(file, new JSONArray("[{\"TIME\":1000,\"A\":1},{\"TIME\":2000,\"A\":2}]"));
        answer.set(200);

        assertTrue(UDSCommunicator.sendProxyData(CasbLogType.RAW, file));

        // The query is passed as the failure message so a mismatch shows the whole query.
        assertTrue(query.contains("file-name=casb_1.zip") && query.contains("logtype=" + CasbLogType.RAW.logName()) && query.contains("encapiKey=" + ZcpTestHome.ACCESS_KEY), query);
        assertEquals("2", headers.getFirst("no-of-logs"));
        // This equals the TIME of the second record, 2000, not the first record's 1000.
        assertEquals("2000", headers.getFirst("time-of-logs"));
        assertEquals("casb-test", headers.getFirst("x-service"));
        assertEquals("1", headers.getFirst("x-streammode"));
        // This is the size of the unzipped temp file, not the size of the zip that was sent.
        assertEquals(String.valueOf(new File(file).length()), headers.getFirst("raw-file-size"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("casb_1.tmp", entry.getName());
            assertArrayEquals(Files.readAllBytes(new File(file).toPath()), zip.readAllBytes());
        }
        // The zip built under udsZipTemp is gone once the upload returns.
        assertFalse(new File(CasbPath.udsZipTemp, "casb_1.zip").exists());
        assertEquals(0L, CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL));
    }

    @Test
    void refusedUploadsCountFailuresAndThrottlingStopsTheDispatchers() throws Exception {
        ZcpTestHome.requirements("{\"UDS_URL\":\"https://127.0.0.1:" + uds.getAddress().getPort() + "/uds\",\"x-service\":\"casb-test\"}");
        String file = CasbPath.tmpDir + "casb_2.tmp";
        FileHandler.writeFlowRequestToFile(file, new JSONArray().put(new JSONObject().put("TIME", 1)));

        answer.set(500);
        // The counter is reset so that earlier tests leave no count behind.
        CasbCounterUtil.reset(CasbCounterEnum.LOG_UPLOAD_FAIL);
        assertFalse(UDSCommunicator.sendProxyData(CasbLogType.RAW, file));
        assertEquals(1L, CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL));
        answer.set(403);
        assertFalse(UDSCommunicator.sendProxyData(CasbLogType.RAW, file));
        // A single 403 takes the counter from 1 to 10, where a 500 added only 1.
        assertEquals(10L, CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL));
        answer.set(200);
        // The same temp file is sent again, so the earlier uploads left it in place.
        assertTrue(UDSCommunicator.sendProxyData(CasbLogType.RAW, file));
        assertEquals(0L, CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL));
    }

    @Test
    void requirementsFromTheFileAllowTheUpload() throws Exception {
        // The status is cleared first, so the true result below can only come from the file load.
        ZcpAgentProperty.setAgentReqStatus(false);
        ZcpTestHome.write(CasbPath.zcpAgentRequirements, "{\"DEP_MODE\":\"LOCAL\",\"defaultStrDataFields\":[],\"UDS_URL\":\"http://uds.test/u\"}");
        assertTrue(ZcpAgentProperty.tryLoadConfFromFile());
        assertTrue(ZcpAgentProperty.getAgentReqStatus());
        assertEquals("http://uds.test/u", ZcpAgentProperty.getUdsUrl());

        ZcpAgentProperty.setAgentReqStatus(false);
        ZcpTestHome.write(CasbPath.zcpAgentRequirements, "{\"UDS_URL\":\"http://uds.test/other\"}");
        // This file lacks DEP_MODE and defaultStrDataFields, and the load returns false and leaves
        // the status false.
        assertFalse(ZcpAgentProperty.tryLoadConfFromFile());
        assertFalse(ZcpAgentProperty.getAgentReqStatus());
    }
}

/*
 * Drives Session through upload requests the way the proxy does, against policies written to a
 * temporary policy_2 folder and loaded by PolicyManager. It checks file names, sizes,
 * classifications, tags, blocking and shadow-file cleanup. request builds a Session with its
 * headers, feed pushes body chunks ending in a last content, and chunk sends one Content-Range
 * piece of a raw upload to raw.test. Raw chunks are tied together by upload_id through the static
 * ShadowFileCorrMatcher entries and blacklist, which all tests share, so each test uses its own
 * ids. Where exiftool is absent, classification tests are skipped or expect ERR.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.fw.jsonasfunction.JsonAsFunction;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.db.UploadedFileDetails;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.parser.O365Parser;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.schedule.PurgeCorrelationEntry;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upload jobs as the proxy runs them: policies loaded by PolicyManager, request headers and
 * body chunks fed to the session, and ShadowFileUtil.lastHttpCleanup after each chunk, as
 * ServerBaseHandler does. Classification uses the system's exiftool when it is installed.
 */
class UploadJobsTest {

    /**
     * Checks this one path only; an exiftool installed elsewhere counts as absent.
     */
    private static final boolean EXIFTOOL = new File("/usr/bin/exiftool").canExecute();
    /**
     * Old conf_xml, policy1Dir, policy2Dir and policyDevDir, restored in that order by tearDown.
     */
    private static final String[] SAVED = new String[4];

    @BeforeAll
    static void setUp() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("E-home").toString());
        }
        Path home = Files.createTempDirectory("E-uploads");
        SAVED[0] = CasbPath.conf_xml;
        SAVED[1] = CasbPath.policy1Dir;
        SAVED[2] = CasbPath.policy2Dir;
        SAVED[3] = CasbPath.policyDevDir;
        CasbPath.conf_xml = home.resolve("agent-config.xml").toString();
        CasbPath.policy1Dir = home.resolve("policy_1") + File.separator;
        CasbPath.policy2Dir = home.resolve("policy_2") + File.separator;
        CasbPath.policyDevDir = home.resolve("policy_dev") + File.separator;
        Files.createDirectories(home.resolve("policy_1"));
        Files.createDirectories(home.resolve("policy_2"));
        // Classification is the only label, and Confidential and Secret are the values the
        // blocking tests expect to be refused.
        Files.writeString(Path.of(CasbPath.conf_xml), "<agent-config><agentkey>test-key</agentkey>"
                + "<file_classification_labels>Classification</file_classification_labels>"
                + "<file_classification_values>Confidential, Secret</file_classification_values></agent-config>");
        AgentProperty.initialize();
        // Set to null so the classifier keeps no labels or values from an earlier setting.
        FileClassifier.classificationLabels = null;
        FileClassifier.classificationValues = null;
        // Template shared by the upload policies, with three %s slots: the parse_file_name parser,
        // its parameters, and the shadow_file_upload parameters; both tag actions follow.
        String action = "<action name=\"parse_file_name\" value=\"%s\">%s</action>"
                + "<action name=\"shadow_file_upload\">%s</action>"
                + "<action name=\"tag_request_as\" value=\"_cpaudit_cpupload_test\"/><action name=\"tag_file_upload\"/>";
        // Four policies: multipart_test matches any multipart POST, and raw_test matches PUT to
        // raw.test, naming the file from the name query parameter and the upload id from between
        // upload_id= and &. multipart_grouped_test matches mp.test in group raw_test, and
        // o365_test matches content containing FileName. UPLOAD_ID holds a JsonAsFunction
        // expression with its quotes and ampersand XML-escaped.
        Files.writeString(home.resolve("policy_2/policy-uploads.xml"), "<policies>"
                + "<policy name=\"multipart_test\"><request_filter><group condition=\"and\">"
                + direct("request_headers_content-type", "contains", "multipart/form-data") + direct("request_method", "equals", "POST")
                + "</group></request_filter><request_content_filter>" + direct("dummy", "equals", "x") + "</request_content_filter>"
                + "<actions_list>" + String.format(action, "multipart_content", "", param("IS_MULTIPART", "true")) + "</actions_list></policy>"
                + "<policy name=\"raw_test\"><request_filter><group condition=\"and\">"
                + direct("ws_host", "equals", "raw.test") + direct("request_method", "equals", "PUT")
                + "</group></request_filter><actions_list>" + String.format(action, "parameter_filename_request", param("FILENAME_PARAM", "name"),
                        param("UPLOAD_ID", "[{&quot;@getUploadIdFromRequest&quot;:[&quot;upload_id=&quot;,&quot;&amp;&quot;]}]"))
                + "</actions_list></policy>"
                + "<policy name=\"multipart_grouped_test\"><request_filter>" + direct("ws_host", "equals", "mp.test") + "</request_filter>"
                + "<request_content_filter>" + direct("dummy", "equals", "x") + "</request_content_filter><actions_list>"
                + String.format(action, "multipart_content", "", param("IS_MULTIPART", "true") + param("GROUP", "raw_test")
                        + param("UPLOAD_ID", "[{&quot;@getUploadIdFromRequest&quot;:[&quot;upload_id=&quot;,&quot;&amp;&quot;]}]"))
                + "</actions_list></policy>"
                + "<policy name=\"o365_test\"><request_filter>" + direct("ws_host", "equals", "o365.test") + "</request_filter><request_content_filter>"
                + direct("request_content", "contains", "FileName") + "</request_content_filter><actions_list>"
                + "<action name=\"parse_file_name\" value=\"o365_content\"/></actions_list></policy></policies>");
        // Reads the policy folders set above, so it must follow the writes.
        PolicyManager.reLoadPolicies();
        // The pool is started only when the tool exists, while tearDown shuts it down in either
        // case.
        if (EXIFTOOL) {
            FileClassifier.startExifToolPool();
        }
    }

    @AfterAll
    static void tearDown() {
        FileClassifier.shutdownExifToolPool();
        CasbPath.conf_xml = SAVED[0];
        CasbPath.policy1Dir = SAVED[1];
        CasbPath.policy2Dir = SAVED[2];
        CasbPath.policyDevDir = SAVED[3];
    }

    @Test
    void multipartFileNamesAreSplitOnTheParsersDelimiter() {
        // One request with two file parts, the first of whose filenames itself holds a comma and a
        // space.
        Session flow = request("forms.test", "POST", "/send", "content-type", "multipart/form-data; boundary=b1");
        feed(flow, ("--b1\r\nContent-Disposition: form-data; name=\"a\"; filename=\"one, two.txt\"\r\n\r\nx\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"b\"; filename=\"three.txt\"\r\n\r\ny\r\n--b1--\r\n").getBytes(UTF_8), 1000);
        UploadedFileDetails details = flow.uploadedFileDetails();
        // the names are a set, so either order; split on "," the first name would fall apart
        assertTrue(Set.of("one, two.txt, three.txt", "three.txt, one, two.txt").contains(details.getFileName()));
        assertTrue(details.isMultiFileUpload());
        // Size counts file bytes only: x and y, one each.
        assertEquals(2L, details.getFileSize());
        // Each of the two plain-text files contributes -- for no classification, joined by ", ".
        assertEquals("--, --", details.getFileClassifications());
    }

    @Test
    void multipartUploadIsShadowedClassifiedAndCleanedUp() throws Exception {
        byte[] docx = docx("Internal");
        Session flow = request("forms.test", "POST", "/send", "content-type", "multipart/form-data; boundary=b1");
        // 97-byte chunks split both the part headers and the file data across chunk borders.
        feed(flow, multipart(docx), 97);
        UploadedFileDetails details = flow.uploadedFileDetails();
        assertEquals("report.docx", details.getFileName());
        assertEquals((long) docx.length, details.getFileSize());
        assertEquals(EXIFTOOL ? "Internal" : "ERR", details.getFileClassifications());
        // The tag asserted is not the one named in the policy's tag_request_as action.
        assertTrue(flow.tagFilter().contains("_cpaudit_cpupload_allmultipartuploads"));
        assertTrue(flow.getFlowRequest().isLongTermData());
        // An empty failure reason means nothing was blocked; Internal is not among the configured
        // values.
        assertEquals("", flow.failureReason());
        assertShadowFoldersEmpty();
    }

    @Test
    void aBase64FilePartIsDecodedBeforeItIsKept() {
        // hello world is 11 bytes, whereas its base64 text is 16 characters, so the size shows the
        // decoded bytes were counted.
        String b64 = Base64.getEncoder().encodeToString("hello world".getBytes(UTF_8));
        Session flow = request("forms.test", "POST", "/send", "content-type", "multipart/form-data; boundary=b1");
        feed(flow, ("--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + b64 + "\r\n--b1--\r\n").getBytes(UTF_8), 1000);
        assertEquals(11L, flow.uploadedFileDetails().getFileSize());
    }

    @Test
    void chunkedRawUploadIsCorrelatedMergedAndCleanedUp() throws Exception {
        byte[] docx = docx("Internal");
        // Three chunks, 0-299, 300-599 and 600 to the end, with start advancing to the previous
        // end after each.
        int[] ends = {300, 600, docx.length};
        Session last = null;
        for (int i = 0, start = 0; i < ends.length; start = ends[i++]) {
            last = chunk("up1", docx, start, ends[i]);
            // Only the chunk that completes the file marks the request as long-term data.
            assertEquals(i == ends.length - 1, last.getFlowRequest().isLongTermData());
        }
        UploadedFileDetails details = last.uploadedFileDetails();
        assertEquals("report.docx", details.getFileName());
        assertEquals((long) docx.length, details.getFileSize());
        assertEquals(EXIFTOOL ? "Internal" : "ERR", details.getFileClassifications());
        // Merging the whole file removes its correlation entry.
        assertNull(ShadowFileCorrMatcher.getEntry("raw_test", "up1"));
        assertShadowFoldersEmpty();

        // a finished upload id is blacklisted: a retried chunk is neither shadowed nor kept
        Session retry = chunk("up1", docx, 0, 300);
        assertTrue(retry.getFlowRequest().isBlackListedFileUpload());
        assertNull(retry.getShadowFile());
        assertFalse(retry.getFlowRequest().isLongTermData());
    }

    @Test
    void chunksWithAGapAreNotMergedAndAStaleUploadIsPurged() throws Exception {
        byte[] docx = docx("Internal");
        chunk("up2", docx, 0, 300);
        // Bytes 300-599 are never sent, so the pieces cannot be joined: size stays 0 and
        // classification is --.
        Session last = chunk("up2", docx, 600, docx.length);
        assertEquals(0L, last.uploadedFileDetails().getFileSize());
        assertEquals("--", last.uploadedFileDetails().getFileClassifications());
        assertShadowFoldersEmpty();

        PurgeCorrelationEntry purge = new PurgeCorrelationEntry();
        chunk("up3", docx, 0, 300);
        ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry entry = ShadowFileCorrMatcher.getEntry("raw_test", "up3");
        // A freshly used entry survives a purge and is not blacklisted.
        purge.run();
        assertTrue(ShadowFileCorrMatcher.getEntry("raw_test", "up3") != null && !ShadowFileCorrMatcher.isBlackListed("up3"));
        // Setting lastAccessed to 0 by reflection makes the entry look long idle, so the next
        // purge drops it, blacklists up3 and leaves no shadow files.
        Field lastAccessed = entry.getClass().getDeclaredField("lastAccessed");
        lastAccessed.setAccessible(true);
        lastAccessed.setLong(entry, 0L);
        purge.run();
        assertNull(ShadowFileCorrMatcher.getEntry("raw_test", "up3"));
        assertTrue(ShadowFileCorrMatcher.isBlackListed("up3"));
        assertShadowFoldersEmpty();
        // A blacklist time of 0 lets the next purge remove up3 from the blacklist.
        ShadowFileCorrMatcher.getBlackList().put("up3", 0L);
        purge.run();
        assertFalse(ShadowFileCorrMatcher.isBlackListed("up3"));
    }

    @Test
    void aMultipartUploadInTheGroupDoesNotLeaveTheNextUploadsChunksToThePurge() throws Exception {
        PurgeCorrelationEntry purge = new PurgeCorrelationEntry();
        byte[] docx = docx("Internal");
        byte[] body = multipart(docx);
        // A multipart PUT in group raw_test is left half fed while raw upload up6 starts alongside
        // it.
        Session multipart = request("mp.test", "PUT", "/send?upload_id=mp1&part=1", "content-type", "multipart/form-data; boundary=b1");
        multipart.requestReceived(new DefaultHttpContent(Unpooled.wrappedBuffer(Arrays.copyOfRange(body, 0, 100))));
        chunk("up6", docx, 0, 300);
        // Ages every temp file of up6 to time 0 before the purge runs.
        ShadowFileCorrMatcher.getEntry("raw_test", "up6").shadowFile.rawUploadTempFileManager.getAllTempFiles().forEach(f -> f.setLastModified(0L));
        purge.run();
        // The second chunk still yields the full file size, so the purge kept the first chunk.
        assertEquals((long) docx.length, chunk("up6", docx, 300, docx.length).uploadedFileDetails().getFileSize());
        // Finishing the multipart afterwards still leaves both shadow folders empty.
        feed(multipart, Arrays.copyOfRange(body, 100, body.length), 1000);
        assertShadowFoldersEmpty();
    }

    @Test
    void aChunkWithAnUnknownTotalIsKeptAndMerged() throws Exception {
        byte[] docx = docx("Internal");
        // A total of * means the first chunk cannot tell where the file ends; it is still kept and
        // merged with the next chunk.
        Session first = request("raw.test", "PUT", "/files?upload_id=up5&name=report.docx", "content-range", "bytes 0-299/*");
        feed(first, Arrays.copyOfRange(docx, 0, 300), 300);
        Session last = chunk("up5", docx, 300, docx.length);
        assertEquals((long) docx.length, last.uploadedFileDetails().getFileSize());
        assertShadowFoldersEmpty();
    }

    @Test
    void o365NameIsTakenWhenA2IsTheLastParameter() {
        // The name is the quoted @a2 value, URL-decoded: %27report.docx%27 gives report.docx.
        assertEquals("report.docx", new O365Parser().parse(
                "/_api/web/GetFolderByServerRelativePath(DecodedUrl=@a1)/Files/AddUsingPath(DecodedUrl=@a2)?@a1=%27%2Fdocs%27&@a2=%27report.docx%27").get("filePath"));
    }

    @Test
    void o365FileNameFieldIsTakenWithoutItsLineBreaks() {
        Session flow = request("o365.test", "POST", "/upload", "content-type", "text/plain");
        // The FileName value is followed by CRLF and a boundary, and those line breaks must not
        // end up in the name.
        feed(flow, "Content-Disposition: form-data; name=\"FileName\"\r\n\r\nreport.docx\r\n------b1".getBytes(UTF_8), 1000);
        assertEquals("report.docx", flow.uploadedFileDetails().getFileName());
    }

    @Test
    void jsonAsFunctionComparesTextWithNumbersAndLongsAndTakesASingleArgument() {
        // "5" equals the sum of "2" and "3" given as text; 3000000000 is beyond int range, so the
        // comparison needs longs; @dummyReturn takes a bare value instead of an array.
        assertEquals(List.of(true), JsonAsFunction.build(new JSONArray("[{\"@equals\":[\"5\",{\"@add\":[\"2\",\"3\"]}]}]")).execute(null));
        assertEquals(List.of(true), JsonAsFunction.build(new JSONArray("[{\"@lessThan\":[\"1\",\"3000000000\"]}]")).execute(null));
        assertEquals(List.of("x"), JsonAsFunction.build(new JSONArray("[{\"@dummyReturn\":\"x\"}]")).execute(null));
    }

    @Test
    void restrictedClassificationBlocksTheUpload() throws Exception {
        assumeTrue(EXIFTOOL, "exiftool is not installed");
        Session flow = request("forms.test", "POST", "/send", "content-type", "multipart/form-data; boundary=b1");
        feed(flow, multipart(docx("Confidential")), 4096);
        assertEquals("Confidential", flow.uploadedFileDetails().getFileClassifications());
        // A restricted value sets the blocked error page and a failure reason naming the host, and
        // it blacklists the upload.
        assertEquals(CPErrorPageDetails.WEBPAGE_BLOCKED, flow.getFlowRequest().getErrorPageDetails());
        assertEquals("Blocked Access to \"forms.test\" by CP Policy", flow.failureReason());
        assertTrue(flow.getFlowRequest().isBlackListedFileUpload());
        assertShadowFoldersEmpty();

        byte[] secret = docx("Secret");
        // A whole raw file sent as one chunk is blocked the same way.
        Session raw = chunk("up4", secret, 0, secret.length);
        assertEquals("Secret", raw.uploadedFileDetails().getFileClassifications());
        assertTrue(raw.failureReason().startsWith("Blocked Access"));
    }

    @Test
    void classifierRules() throws Exception {
        assumeTrue(EXIFTOOL, "exiftool is not installed");
        Path dir = Files.createTempDirectory("E-classify");
        Path docx = Files.write(dir.resolve("a.docx"), docx("Secret"));
        FileClassifier.ClassificationInfo info = FileClassifier.getCustomProperty(docx.toString(), Files.size(docx));
        assertEquals("Classification", info.getClassificationLabel());
        assertTrue(info.isBlockedClassification());
        Path plain = Files.write(dir.resolve("b.docx"), docx(null));
        // A document without the Classification property gives --.
        assertEquals("--", FileClassifier.getCustomProperty(plain.toString(), Files.size(plain)).getClassification());
        // A declared size of 0 gives -- even for the file that has the property.
        assertEquals("--", FileClassifier.getCustomProperty(docx.toString(), 0L).getClassification());
        // c.TXT was never written, yet the call returns -- instead of failing.
        assertEquals("--", FileClassifier.getCustomProperty(dir.resolve("c.TXT").toString(), 5L).getClassification());
        // An empty label list yields NA; null is set back afterwards.
        FileClassifier.classificationLabels = List.of();
        assertEquals("NA", FileClassifier.getCustomProperty(docx.toString(), Files.size(docx)).getClassification());
        FileClassifier.classificationLabels = null;
    }

    private static Session chunk(String uploadId, byte[] file, int start, int end) {
        // The Content-Range end is inclusive: start 300 and end 600 give bytes 300-599 followed by
        // the file's total length.
        Session flow = request("raw.test", "PUT", "/files?upload_id=" + uploadId + "&name=report.docx",
                "content-range", "bytes " + start + "-" + (end - 1) + "/" + file.length);
        feed(flow, Arrays.copyOfRange(file, start, end), end - start);
        return flow;
    }

    /**
     * Builds a Session over a pipeline cache with no channel, targeting host on port 443 over
     * https. Only headers[0] and headers[1] are used, so each request carries one extra header.
     */
    private static Session request(String host, String method, String uri, String... headers) {
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setHostAndPort(new HostAndPort(host, 443, "https"));
        Session flow = new Session(cache).initializeNewFlowRequest();
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(method), uri);
        request.headers().add("host", host);
        request.headers().add(headers[0], headers[1]);
        flow.requestReceived(request);
        return flow;
    }

    /** Sends the body in chunks of the given size, then the last content, as the proxy reads it. */
    private static void feed(Session flow, byte[] body, int chunkSize) {
        // The loop runs up to i equal to the length, so a last content is always sent. For 10
        // bytes in 5-byte chunks it sends 0-4 and 5-9, then an empty last content; for 12 bytes it
        // sends 0-4, 5-9, then 10-11 as the last.
        for (int i = 0; i <= body.length; i += chunkSize) {
            byte[] part = Arrays.copyOfRange(body, i, Math.min(body.length, i + chunkSize));
            HttpContent content = i + chunkSize > body.length ? new DefaultLastHttpContent(Unpooled.wrappedBuffer(part))
                    : new DefaultHttpContent(Unpooled.wrappedBuffer(part));
            flow.requestReceived(content);
            ShadowFileUtil.lastHttpCleanup(flow, content);
        }
    }

    private static byte[] multipart(byte[] file) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A note field, then a file part named report.docx, with the file bytes written raw and
        // closed by the final b1 boundary.
        body.write(("--b1\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n--b1\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"report.docx\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.write(file);
        body.write("\r\n--b1--\r\n".getBytes(UTF_8));
        return body.toByteArray();
    }

    /** A minimal .docx whose custom property "Classification" holds the value (none for null). */
    private static byte[] docx(String classification) throws Exception {
        // Holds only a content-types part and a custom-properties part, with no document body.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Override PartName=\"/docProps/custom.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.custom-properties+xml\"/>"
                    + "</Types>").getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("docProps/custom.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
                    + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">"
                    + (classification == null ? "" : "<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\" name=\"Classification\">"
                            + "<vt:lpwstr>" + classification + "</vt:lpwstr></property>")
                    + "</Properties>").getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void assertShadowFoldersEmpty() {
        // Both shadow folders must exist, because list() returns null for a missing folder and
        // requireNonNull then throws.
        assertEquals(0, Objects.requireNonNull(new File(CasbPath.shadowFilesTempFolder).list()).length);
        assertEquals(0, Objects.requireNonNull(new File(CasbPath.shadowFilesFinalFolder).list()).length);
    }

    private static String direct(String field, String operation, String value) {
        // Values go in unescaped, so callers pass already-escaped text, as the UPLOAD_ID
        // parameters do.
        return "<direct operation_type=\"string\" fieldname=\"" + field + "\" operation=\"" + operation + "\" fieldvalue=\"" + value + "\"/>";
    }

    private static String param(String name, String value) {
        // The value is inserted verbatim, so it must already be XML-escaped.
        return "<action_param name=\"" + name + "\" value=\"" + value + "\"/>";
    }
}

/*
 * Checks the building blocks the policy jobs use: STRING_OPERATORS looked up by name, how group
 * conditions and side-by-side filters combine, what PolicyXmlParser reads from policy XML, and how
 * no_of_chunk_to_search limits the body chunks a content policy looks at. The filter and chunk
 * tests go through PolicyManager and judge a session blocked by its failure reason. The parser
 * test reads conf/policy_2 directly and inspects the parsed Policy objects.
 */
package com.calvodex.dsp.casb.gateway.policy;

import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.body;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.direct;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.policy;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.request;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.response;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.constants.enumeration.PolicyActionEnums;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;
import com.calvodex.dsp.casb.gateway.policy.obj.PolicyXmlParser;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultLastHttpContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the policy jobs rest on: string operators by name, filter groups and negation, what
 * the parser sets on a policy, and the chunk limit of content policies.
 */
class PolicyRulesTest {

    private static PolicyTestHome home;

    @BeforeAll
    static void setUp() throws Exception {
        home = new PolicyTestHome();
        // policy_1 is written with no policies so only the policy_2 rules of each test decide a
        // session.
        home.policies("policy_1");
    }

    @AfterAll
    static void tearDown() {
        home.restore();
    }

    @Test
    void stringOperatorsAreFoundByNameInAnyCase() throws Exception {
        // Each row is operator name, value, pattern and expected result. A * in a contains pattern
        // spans any text but keeps the order, so drive*upload fits /drive/v3/upload and not
        // /upload/drive. Names match in any case, and a regex must match the whole value, so
        // abc123x fails.
        Object[][] cases = {
                {"equals", "a.test", "a.test", true}, {"not_equals", "a.test", "a.test", false},
                {"contains", "/drive/v3/upload", "drive*upload", true}, {"contains", "/upload/drive", "drive*upload", false},
                {"not_contains", "abc", "x", true},
                {"starts_with", "/upload/x", "/upload", true}, {"STARTS_WITH", "/x/upload", "/upload", false},
                {"not_starts_with", "/x/upload", "/upload", true},
                {"ends_with", "www.mail.google.com", "google.com", true}, {"Ends_With", "google.com.evil", "google.com", false},
                {"not_ends_with", "google.com.evil", "google.com", true},
                {"regex", "abc123", "[a-z]+\\d+", true}, {"regex", "abc123x", "[a-z]+\\d+", false}};
        for (Object[] c : cases) {
            // The message names the row that failed.
            assertEquals(c[3], STRING_OPERATORS.getStrOperator((String) c[0]).apply(c[1], c[2]), c[0] + " " + c[1] + " " + c[2]);
        }
        // Camel-case startsWith is not an operator name, so the lookup throws.
        assertThrows(Exception.class, () -> STRING_OPERATORS.getStrOperator("startsWith"));
    }

    @Test
    void groupsCombineTheirFiltersAndNotOperatorsNegate() throws Exception {
        // Holds for a POST or for a path starting with /upload.
        String or = "<group condition=\"or\">" + direct("request_method", "equals", "POST") + direct("request_uri", "starts_with", "/upload") + "</group>";
        // grouped blocks when the host ends in .app.test, the or group holds and the path does not
        // contain /public.
        home.policies("policy_2", policy("name=\"grouped\"", "<group condition=\"and\">" + direct("ws_host", "ends_with", ".app.test")
                + or + direct("request_uri", "not_contains", "/public") + "</group>", "<action name=\"block\"/>"),
                policy("name=\"two_conditions\"", direct("ws_host", "equals", "two.test") + direct("request_method", "equals", "POST"), "<action name=\"block\"/>"));
        PolicyManager.reLoadPolicies();

        assertTrue(blocked(request("www.app.test", "POST", "/x")));
        assertTrue(blocked(request("www.app.test", "GET", "/upload/1")));
        assertFalse(blocked(request("www.app.test", "GET", "/x")));
        assertFalse(blocked(request("www.app.test", "POST", "/public/x")));
        assertFalse(blocked(request("www.app.test.example", "POST", "/x")));
        // conditions side by side in a filter must all hold
        assertTrue(blocked(request("two.test", "POST", "/x")));
        assertFalse(blocked(request("two.test", "GET", "/x")));
    }

    @Test
    void parserSetsCategoryChunkLimitSkipCheckAndActionOrder() throws Exception {
        // Five policies: two request-only, one response-only, one with both filters and one with
        // only a content filter.
        home.policies("policy_2",
                "<policy name=\"allmultipartuploads\"><request_filter>" + direct("request_method", "equals", "POST") + "</request_filter>"
                        + "<request_content_filter>" + direct("request_content", "contains", "filename=") + "</request_content_filter>"
                        + "<actions_list><action name=\"tag_request_as\" value=\"_cpaudit_cpupload_allmultipartuploads\"/></actions_list></policy>",
                "<policy name=\"drive\" no_of_chunk_to_search=\"3\"><request_filter>" + direct("ws_host", "ends_with", "drive.test") + "</request_filter>"
                        + "<actions_list><action name=\"tag_request_as\" value=\"_cpaudit_cpupload_drive\"/><action name=\"tag_file_upload\"/>"
                        + "<action name=\"shadow_file_upload\"><action_param name=\"IS_MULTIPART\" value=\"false\"/></action>"
                        + "<action name=\"parse_file_name\" value=\"gsuite_request\"/><action name=\"block\" is_enabled=\"false\"/>"
                        + "<action name=\"no_such_action\"/><action name=\"parse_file_name\" value=\"no_such_parser\"/></actions_list></policy>",
                "<policy name=\"download\"><response_filter>" + direct("response_status_code", "equals", "200") + "</response_filter>"
                        + "<actions_list><action name=\"tag_file_download\"/></actions_list></policy>",
                "<policy name=\"both\"><request_filter>" + direct("ws_host", "equals", "b.test") + "</request_filter><response_filter>"
                        + direct("response_status_code", "equals", "200") + "</response_filter><actions_list><action name=\"block\"/></actions_list></policy>",
                "<policy name=\"content_only\"><request_content_filter>" + direct("request_content", "contains", "x") + "</request_content_filter>"
                        + "<actions_list><action name=\"block\"/></actions_list></policy>");
        // Parses the policy_2 files without PolicyManager so the parsed objects can be inspected.
        PolicyXmlParser parser = new PolicyXmlParser(home.path("conf/policy_2/"));
        parser.parse();

        Map<String, Policy> requestPolicies = byName(parser.getRequestPolicies());
        // drive comes before allmultipartuploads though it is written after it, and content_only,
        // with no request or response filter, is in none of the three maps. both, with request and
        // response filters, is the only common policy.
        assertEquals(List.of("drive", "allmultipartuploads"), new ArrayList<>(requestPolicies.keySet()));
        assertEquals(List.of("download"), new ArrayList<>(byName(parser.getResponsePolicies()).keySet()));
        assertEquals(List.of("both"), new ArrayList<>(byName(parser.getCommonPolicies()).keySet()));

        Policy drive = requestPolicies.get("drive");
        assertEquals(3, drive.get_no_of_chunk_to_search());
        // Actions come out in this order, not the written one. The disabled block, the unknown
        // action and the parse_file_name with an unknown parser are left out.
        assertEquals(List.of(PolicyActionEnums.PARSE_FILE_NAME, PolicyActionEnums.SHADOW_FILE_UPLOAD, PolicyActionEnums.TAG_REQUEST_AS,
                PolicyActionEnums.TAG_FILE_UPLOAD), drive.actionsList().stream().map(a -> a.action()).collect(Collectors.toList()));

        Policy multipart = requestPolicies.get("allmultipartuploads");
        // Without no_of_chunk_to_search the limit is -1.
        assertEquals(-1, multipart.get_no_of_chunk_to_search());
        // allmultipartuploads is skipped when the list given holds another upload policy such as
        // drive, but not when it holds only itself; drive is not skipped for its own entry.
        assertTrue(multipart.skipPolicy(null, List.of(drive)));
        assertFalse(multipart.skipPolicy(null, List.of(multipart)));
        assertFalse(drive.skipPolicy(null, List.of(drive)));
    }

    @Test
    void pastTheChunkLimitAContentPolicyKeepsItsLastResult() throws Exception {
        // Shared tail of both policies: block when the request body contains secret.
        String contentBlock = "<request_content_filter>" + direct("request_content", "contains", "secret") + "</request_content_filter>"
                + "<actions_list><action name=\"block\"/></actions_list></policy>";
        home.policies("policy_2",
                "<policy name=\"first_chunk\" no_of_chunk_to_search=\"1\"><request_filter>" + direct("ws_host", "equals", "one.test") + "</request_filter>" + contentBlock,
                "<policy name=\"all_chunks\" no_of_chunk_to_search=\"-1\"><request_filter>" + direct("ws_host", "equals", "all.test") + "</request_filter>" + contentBlock);
        PolicyManager.reLoadPolicies();

        // first_chunk searches one chunk: with hello first, secret in the second chunk is not
        // looked at and the first result, no match, stands. With secret in the first chunk the
        // policy blocks.
        assertFalse(blocked(body(body(request("one.test", "POST", "/"), "hello "), "a secret")));
        assertTrue(blocked(body(request("one.test", "POST", "/"), "a secret")));
        // all_chunks has -1, so the second chunk is searched too and blocks.
        assertTrue(blocked(body(body(request("all.test", "POST", "/"), "hello "), "a secret")));
    }

    @Test
    void pastTheChunkLimitAResponseContentPolicyKeepsItsLastResult() throws Exception {
        home.policies("policy_2", "<policy name=\"resp_first_chunk\" no_of_chunk_to_search=\"1\"><response_filter>"
                + direct("ws_host", "equals", "r.test") + "</response_filter><response_content_filter>"
                + direct("response_content", "contains", "secret") + "</response_content_filter>"
                + "<actions_list><action name=\"block\"/></actions_list></policy>");
        PolicyManager.reLoadPolicies();
        // The response has status 200 and its content arrives in two chunks, with secret only in
        // the second, past the limit of one.
        com.calvodex.dsp.casb.gateway.db.Session s = response(request("r.test", "GET", "/"), 200);
        s.responseReceived(new DefaultHttpContent(Unpooled.copiedBuffer("hello ", UTF_8)));
        s.responseReceived(new DefaultLastHttpContent(Unpooled.copiedBuffer("world", UTF_8)));
        assertFalse(blocked(s));
    }

    /**
     * Any non-empty failure reason counts as blocked.
     */
    private static boolean blocked(com.calvodex.dsp.casb.gateway.db.Session session) {
        return !session.failureReason().isEmpty();
    }

    private static Map<String, Policy> byName(Map<Integer, Policy> policies) {
        // A LinkedHashMap keeps the parser map's order so the order assertions hold; a repeated
        // policy name keeps the last policy.
        Map<String, Policy> byName = new java.util.LinkedHashMap<>();
        policies.values().forEach(p -> byName.put(p.policyName(), p));
        return byName;
    }
}

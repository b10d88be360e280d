/*
 * Drives one policy per DLP control family through PolicyManager and checks the session it
 * produces. The login, mail and message controls read fields out of the request body, and the
 * download control reads a file name from the response. Each test writes its policy into policy_2
 * with home.policies, then calls PolicyManager.reLoadPolicies so the new rule is in force before
 * sessions are built with request, body or response. A blocked session carries a non-empty failure
 * reason and a policy tag, and an allowed one an empty reason. A blocked download also gets status
 * 403.
 */
package com.calvodex.dsp.casb.gateway.policy;

import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.body;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.direct;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.request;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.gateway.db.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One DLP control of each family run by a policy through ControlEngine: login, mail, message and
 * file download control.
 */
class DlpControlsTest {

    /**
     * Shared by every test; each test rewrites policy_2 and reloads before asserting, so the
     * results do not hang on test order.
     */
    private static PolicyTestHome home;

    @BeforeAll
    static void setUp() throws Exception {
        home = new PolicyTestHome();
        // policy_1 is written with no policies, so only the policy_2 rule of each test decides a
        // session.
        home.policies("policy_1");
    }

    @AfterAll
    static void tearDown() {
        home.restore();
    }

    /** A request policy whose control reads the request body. */
    private static String contentPolicy(String name, String host, String action, String engine, String fixed, String cx) {
        // FIXED_PARAMS and CX_PARAMS sit in single-quoted attributes so their JSON double quotes
        // need no escaping. A null fixed leaves FIXED_PARAMS out, as the message control test
        // does. The request filter matches any host ending in host.
        return "<policy name=\"" + name + "\" customer_policy_name=\"" + name + ",\" policy_category=\"LoginControl\">"
                + "<request_filter>" + direct("ws_host", "ends_with", host) + "</request_filter>"
                + "<request_content_filter>" + direct("dummy", "equals", "x") + "</request_content_filter>"
                + "<actions_list><action name=\"" + action + "\" value=\"" + engine + "\">"
                + (fixed == null ? "" : "<action_param name=\"FIXED_PARAMS\" value='" + fixed + "'/>")
                + "<action_param name=\"CX_PARAMS\" value='" + cx + "'/></action></actions_list></policy>";
    }

    @Test
    void loginControlBlocksAListedAccountOnly() throws Exception {
        home.policies("policy_2", contentPolicy("gsuite_login", "accounts.google.test", "login_control", "login_control_gsuite",
                "{\"switch\":\"dummy\",\"case\":{\"dummy\":{\"rawdata_in\":\"request_content\","
                        + "\"rawdata_parse_rules\":[\"substring_startend\",\"decode\",\"customMethod\"],"
                        + "\"substring_startend\":[{\"start\":\"f.req=\",\"end\":\"&amp;\"}],"
                        + "\"customMethod\":{\"customMethodName\":\"getLoginNameForGsuiteApp\",\"customMethodParams\":[\"@request_uri\",\"@request_content\"]}}}}",
                "[{\"username\":\"bad@\",\"username_cond_type\":{\"value\":\"starts_with\"},\"customer_policy_name\":\"No bad login\"}]"));
        // Needed after each policy change, or the sessions below would be judged by the policies
        // loaded before.
        PolicyManager.reLoadPolicies();

        Session listed = body(request("accounts.google.test", "POST", "/lookup/accountlookup?hl=en"), "f.req=%5B%22bad%40corp.test%22%5D&x=1");
        // The reason names the customer_policy_name from CX_PARAMS and shows the category
        // LoginControl spelled out as Login Control.
        assertEquals("Blocked by Policy : No bad login <br> Policy category : Login Control", listed.failureReason());
        assertTrue(listed.tagFilter().contains("_cppolicy_cpblock_No bad login"));
        Session other = body(request("accounts.google.test", "POST", "/lookup/accountlookup?hl=en"), "f.req=%5B%22good%40corp.test%22%5D&x=1");
        assertEquals("", other.failureReason());
    }

    @Test
    void loginControlTakesTheWholeBodyWithFullstring() throws Exception {
        home.policies("policy_2", contentPolicy("zoho_login", "accounts.zoho.test", "login_control", "login_control_zoho",
                "{\"switch\":\"dummy\",\"case\":{\"dummy\":{\"rawdata_in\":\"request_content\",\"rawdata_parse_rules\":[\"fullstring\"]}}}",
                "[{\"username\":\"bad@corp.test\",\"username_cond_type\":{\"value\":\"equals\"},\"customer_policy_name\":\"No bad login\"}]"));
        PolicyManager.reLoadPolicies();
        assertEquals("Blocked by Policy : No bad login <br> Policy category : Login Control",
                body(request("accounts.zoho.test", "POST", "/signin"), "bad@corp.test").failureReason());
        assertEquals("", body(request("accounts.zoho.test", "POST", "/signin"), "good@corp.test").failureReason());
    }

    @Test
    void mailControlBlocksAMailWithAListedWord() throws Exception {
        // The recipient is cut between toAddress= and &, the mail body between content= and &. For
        // content=the+secret+plan&x=1 the body holds secret and the contains condition blocks,
        // while content=hello passes.
        home.policies("policy_2", contentPolicy("zoho_mail", "mail.zoho.test", "mail_control", "mail_control_zoho",
                "{\"to\":{\"start\":\"toAddress=\",\"end\":\"&amp;\"},\"body\":{\"start\":\"content=\",\"end\":\"&amp;\"}}",
                "[{\"body\":{\"value\":\"secret\"},\"body_cond_type\":{\"value\":\"contains\"},"
                        + "\"attachment_cond_type\":{\"value\":\"any\"},\"customer_policy_name\":\"No secrets\"}]"));
        PolicyManager.reLoadPolicies();

        Session mail = body(request("mail.zoho.test", "POST", "/send"), "toAddress=a%40b.test&content=the+secret+plan&x=1");
        assertTrue(mail.failureReason().startsWith("Blocked by Policy : No secrets <br>"));
        assertTrue(mail.tagFilter().contains("No secrets"));
        assertEquals("", body(request("mail.zoho.test", "POST", "/send"), "toAddress=a%40b.test&content=hello&x=1").failureReason());
    }

    @Test
    void mailControlWithoutAttachmentConditionStillBlocks() throws Exception {
        // Same rule as above with attachment_cond_type left out; the test expects the body word
        // alone to still block.
        home.policies("policy_2", contentPolicy("zoho_mail", "mail.zoho.test", "mail_control", "mail_control_zoho",
                "{\"to\":{\"start\":\"toAddress=\",\"end\":\"&amp;\"},\"body\":{\"start\":\"content=\",\"end\":\"&amp;\"}}",
                "[{\"body\":{\"value\":\"secret\"},\"body_cond_type\":{\"value\":\"contains\"},\"customer_policy_name\":\"No secrets\"}]"));
        PolicyManager.reLoadPolicies();
        assertTrue(body(request("mail.zoho.test", "POST", "/send"), "toAddress=a%40b.test&content=the+secret+plan&x=1")
                .failureReason().startsWith("Blocked by Policy : No secrets <br>"));
    }

    @Test
    void messageControlBlocksAChatWithAListedWord() throws Exception {
        // No FIXED_PARAMS here; the chat condition is tested against the JSON body, whose content
        // "a secret" contains secret.
        home.policies("policy_2", contentPolicy("teams_chat", "teams.microsoft.test", "message_control", "message_control_m365", null,
                "[{\"chat\":\"secret\",\"chat_cond_type\":{\"value\":\"contains\"},\"customer_policy_name\":\"No secret chat\"}]"));
        PolicyManager.reLoadPolicies();

        assertTrue(body(request("teams.microsoft.test", "POST", "/messages"), "{\"content\":\"a secret\"}").failureReason()
                .startsWith("Blocked by Policy : No secret chat"));
        assertEquals("", body(request("teams.microsoft.test", "POST", "/messages"), "{\"content\":\"hello\"}").failureReason());
    }

    /** A response policy that names the download and blocks a name containing "report". */
    private static String downloadPolicy(String responseFilter) {
        // The actions first name the download with the download_common parser, tag it, then test
        // the name against CX_PARAMS, blocking any name that contains report.
        return "<policy name=\"download_ctl\" customer_policy_name=\"No report,\" policy_category=\"FileDownloadControl\">"
                + "<response_filter>" + responseFilter + "</response_filter>"
                + "<actions_list><action name=\"parse_file_name\" value=\"download_common\"/><action name=\"tag_file_download\"/>"
                + "<action name=\"file_download_control\" value=\"file_download_control\"><action_param name=\"CX_PARAMS\" "
                + "value='[{\"filename\":\"report\",\"param_cond_type\":{\"value\":\"contains\"},\"customer_policy_name\":\"No report\"}]'/>"
                + "</action></actions_list></policy>";
    }

    @Test
    void downloadControlBlocksAListedFileNameWith403() throws Exception {
        // The response filter needs a content-disposition header that contains filename.
        home.policies("policy_2", downloadPolicy(direct("response_headers_content-disposition", "contains", "filename")));
        PolicyManager.reLoadPolicies();

        // q3-report.pdf contains report, so the session is blocked and its status 200 becomes 403.
        Session download = response(request("files.test", "GET", "/get?id=1"), 200, "content-disposition", "attachment; filename=\"q3-report.pdf\"");
        assertEquals("Blocked by Policy : No report <br> Policy category : File Download Control", download.failureReason());
        assertEquals(403, download.get("response_status_code"));
        Session allowed = response(request("files.test", "GET", "/get?id=2"), 200, "content-disposition", "attachment; filename=\"notes.pdf\"");
        assertEquals("", allowed.failureReason());
        // The name is read from the header without its quotes and is recorded for an allowed
        // download too.
        assertEquals("notes.pdf", allowed.uploadedFileDetails().getFileName());
    }

    @Test
    void downloadNameFromTheUriWhenTheQueryHoldsASlash() throws Exception {
        // Filtering on the host lets a response without a content-disposition header reach the
        // actions.
        home.policies("policy_2", downloadPolicy(direct("ws_host", "ends_with", "files.test")));
        PolicyManager.reLoadPolicies();
        // With no header the name comes from the last path segment, q3-report.pdf; the test
        // expects the slash inside the query next=/home to be ignored when the name is taken.
        Session download = response(request("files.test", "GET", "/d/q3-report.pdf?next=/home"), 200);
        assertEquals("q3-report.pdf", download.uploadedFileDetails().getFileName());
        assertEquals(403, download.get("response_status_code"));
    }
}

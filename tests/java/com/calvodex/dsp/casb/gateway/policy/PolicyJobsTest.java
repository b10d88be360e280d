/*
 * Runs the policy jobs end to end through static managers. It covers policies written to policy_1,
 * policy_2 and policy_dev and loaded by PolicyManager.reLoadPolicies, and the DLP upload service
 * list that adds a block to matching policies. It also covers the banned and authorized host sets
 * read from MapDB files, the vendor and cloud app names DomainGroupManager gives a request, and
 * the upload file names the parsers extract. The managers hold static state, so a test reloads or
 * resets what it changed (policy files, conf, the upload service list) before its assertions and,
 * where later tests could see it, after them.
 */
package com.calvodex.dsp.casb.gateway.policy;

import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.body;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.direct;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.policy;
import static com.calvodex.dsp.casb.gateway.policy.PolicyTestHome.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.DLPManager;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.DomainGroupManager;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * The jobs of the policy area as the proxy runs them: policies loaded by PolicyManager and applied
 * to a session, the banned and authorized app lists, the domain groups of the audit record, the
 * DLP list of blocked upload services and the upload file names the parsers find.
 */
class PolicyJobsTest {

    private static PolicyTestHome home;

    @BeforeAll
    static void setUp() throws Exception {
        home = new PolicyTestHome();
        home.policies("policy_1");
        home.policies("policy_2");
        // Loads the emptied policy sets once before any test runs.
        PolicyManager.reLoadPolicies();
    }

    @AfterAll
    static void tearDown() {
        // The banned and authorized lists are static and loaded by one test, so they are unloaded
        // before the shared home is restored.
        AppBannedManager.unloadFile();
        AppAuthorizedManager.unloadFile();
        home.restore();
    }

    @Test
    void blockPolicyFromPolicyFilesGivesTheBlockReasonAndTag() throws Exception {
        // AdvancedURLFiltering appears in the reason as Advanced URL Filtering, and the reason
        // names the blocked host.
        home.policies("policy_2", policy("name=\"block_example\" customer_policy_name=\"No Example,\" policy_category=\"AdvancedURLFiltering\"",
                direct("ws_host", "ends_with", ".blocked.test"), "<action name=\"block\"/>"));
        // policy_1 is read after policy_2, policy_dev only when load_dev_policy is set
        home.policies("policy_1", policy("name=\"customer\" customer_policy_name=\"Customer,\"",
                direct("request_uri", "contains", "/forbidden"), "<action name=\"block\"/>"));
        home.policies("policy_dev", policy("name=\"dev\"", direct("ws_host", "equals", "dev.test"), "<action name=\"block\"/>"));
        PolicyManager.reLoadPolicies();

        Session blocked = request("www.blocked.test", "GET", "/");
        assertEquals("Blocked Access to \"www.blocked.test\" by Policy : No Example <br> Policy category : Advanced URL Filtering",
                blocked.failureReason());
        assertTrue(blocked.tagFilter().contains("_cppolicy_cpblock_No Example"));
        // A policy with no policy_category is expected to report File Upload Control as its
        // category.
        assertTrue(request("other.test", "GET", "/forbidden/x").failureReason().contains("by Policy : Customer <br> Policy category : File Upload Control"));
        // blocked.test.example does not end with .blocked.test, so nothing blocks it.
        assertEquals("", request("blocked.test.example", "GET", "/").failureReason());
        // dev.test is still allowed because load_dev_policy is not set yet.
        assertEquals("", request("dev.test", "GET", "/").failureReason());

        // The flag takes effect only with the reload on the next line.
        home.conf("<load_dev_policy>true</load_dev_policy>");
        PolicyManager.reLoadPolicies();
        assertTrue(request("dev.test", "GET", "/").failureReason().contains("by Policy : dev <br>"));
        // Clears the flag so the dev policy stays out of later reloads.
        home.conf("");
    }

    @Test
    void blockedUploadServicesAddABlockToTheirPolicies() throws Exception {
        // The gdrive policy only tags uploads; the block asserted below comes from the DLP upload
        // service list.
        home.policies("policy_2", policy("name=\"gdrive\"", direct("ws_host", "ends_with", "googleapis.test"),
                "<action name=\"tag_request_as\" value=\"_cpaudit_cpupload_gdrive\"/>"));
        // policy_1 is reset with no policies so a block another test wrote there cannot decide
        // this result.
        home.policies("policy_1");
        // GOOGLEDRIVE is expected to switch on the block for the gdrive policy, and the blank
        // entry must not stop it. The list is copied into an ArrayList because List.of lists are
        // unmodifiable.
        DLPManager.loadFileUploadPolicies(new ArrayList<>(List.of("GOOGLEDRIVE", " ")));
        PolicyManager.reLoadPolicies();
        Session upload = request("www.googleapis.test", "POST", "/upload");
        assertTrue(upload.failureReason().contains("by Policy : gdrive"));
        assertTrue(upload.tagFilter().contains("_cpaudit_cpupload_gdrive"));

        // An empty service list lifts the block at once, with no reload, and the tag-only policy
        // lets the upload through.
        DLPManager.blockFileUploadServices(new ArrayList<>());
        assertEquals("", request("www.googleapis.test", "POST", "/upload").failureReason());
    }

    @Test
    void unknownUploadServiceKeyDoesNotStopTheOthers() throws Exception {
        home.policies("policy_2", policy("name=\"gdrive\"", direct("ws_host", "ends_with", "googleapis.test"),
                "<action name=\"tag_request_as\" value=\"_cpaudit_cpupload_gdrive\"/>"));
        home.policies("policy_1");
        // NEWAPP is not a known service key; the test expects it to be skipped while GOOGLEDRIVE
        // still blocks.
        DLPManager.loadFileUploadPolicies(new ArrayList<>(List.of("NEWAPP", "GOOGLEDRIVE")));
        PolicyManager.reLoadPolicies();
        assertTrue(request("www.googleapis.test", "POST", "/upload").failureReason().contains("by Policy : gdrive"));
        // Empties the service list so the block does not reach later tests.
        DLPManager.blockFileUploadServices(new ArrayList<>());
    }

    @Test
    void bannedAndAuthorizedHostsMatchTheHostOrAParentDomain() throws Exception {
        // Each pair is a MapDB file and the one domain written into it.
        for (String[] list : new String[][]{{"conf/mapdb/CASBAPPBANNEDSERVICES.mapdb", "banned.test"},
                {"conf/mapdb/CASBAPPAUTHORIZEDSERVICES.mapdb", "sanctioned.test"}}) {
            // Each file gets a hash set named domainsSet holding the domain, cast from MapDB's
            // untyped set to Set<String>.
            DB db = DBMaker.fileDB(home.path(list[0])).make();
            ((Set<String>) (Set<?>) db.hashSet("domainsSet").createOrOpen()).add(list[1]);
            // Closing writes the set to the file before the managers open it.
            db.close();
        }
        AppBannedManager.loadFile(false);
        AppAuthorizedManager.loadFile(false);

        assertTrue(AppBannedManager.isBanned("banned.test"));
        // a.b.banned.test is banned through its parent domain banned.test. notbanned.test is not,
        // since the match is on whole labels, and neither is test, a parent of the listed domain.
        assertTrue(AppBannedManager.isBanned("a.b.banned.test"));
        assertFalse(AppBannedManager.isBanned("notbanned.test"));
        assertFalse(AppBannedManager.isBanned("test"));
        assertTrue(AppAuthorizedManager.isAuthorized("files.sanctioned.test"));
        // banned.test is only on the banned list, so it is not authorized.
        assertFalse(AppAuthorizedManager.isAuthorized("banned.test"));

        AppBannedManager.unloadFile();
        // After unloading, banned.test no longer counts as banned.
        assertFalse(AppBannedManager.isBanned("banned.test"));
    }

    @Test
    void domainGroupsFromJsonNameVendorAndCloudAppOfTheAuditRecord() throws Exception {
        // The org file gives the vendor Google and its app ids with names; the domain file below
        // maps each app id to its domains.
        home.write("domainJson/org/org-1.json", "{\"orgs\":[{\"org_name\":\"Google\",\"org_id\":1,\"org_rep\":80,"
                + "\"apps\":[{\"app_id\":100,\"app_name\":\"General\",\"app_rep\":50},{\"app_id\":101,\"app_name\":\"Gmail\",\"app_rep\":70},{\"app_id\":102,\"app_name\":\"Drive\",\"app_rep\":70}]}]}");
        home.write("domainJson/domain/domain-1.json", "{\"apps\":[{\"app_id\":100,\"domains\":[\"google.test\"]},{\"app_id\":101,\"domains\":[\"mail.google.test\"]},"
                + "{\"app_id\":102,\"domains\":[\"drive.google.test\",\"docs.google.test\"]}]}");
        // the domain lists are cached in domain-list.json and read again only when it is gone
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(home.path("domainJson/domain-list.json")));
        // domain-list.json is deleted first so main rebuilds it from these files.
        DomainGroupManager.main(new String[0]);

        // x.docs.google.test falls under docs.google.test of app 102. The request's audit record
        // therefore carries vendor Google and cloud app Google - Drive, which is vendor, dash, app
        // name.
        JSONObject record = request("x.docs.google.test", "GET", "/").getFlowRequest().getDataJson();
        assertEquals("Google", record.get("VENDOR"));
        assertEquals("Google - Drive", record.get("CLOUD_APP"));
        assertEquals("Google - Gmail", DomainGroupManager.getDomainInfo(request("mail.google.test", "GET", "/")).get("CLOUD_APP"));
        assertEquals("Google - General", DomainGroupManager.getDomainInfo(request("www.google.test", "GET", "/")).get("CLOUD_APP"));
        assertEquals("Others", DomainGroupManager.getDomainInfo(request("google.test.example", "GET", "/")).get("VENDOR"));
    }

    @Test
    void aBrokenDomainListIsRebuilt() throws Exception {
        home.write("domainJson/org/org-1.json", "{\"orgs\":[{\"org_name\":\"Google\",\"org_id\":1,\"org_rep\":80,"
                + "\"apps\":[{\"app_id\":102,\"app_name\":\"Drive\",\"app_rep\":70}]}]}");
        home.write("domainJson/domain/domain-1.json", "{\"apps\":[{\"app_id\":102,\"domains\":[\"drive.google.test\"]}]}");
        // An empty domain-list.json is expected to be rebuilt from the org and domain files, not
        // used as it is.
        home.write("domainJson/domain-list.json", "");
        DomainGroupManager.main(new String[0]);
        assertEquals("Google - Drive", DomainGroupManager.getDomainInfo(request("drive.google.test", "GET", "/")).get("CLOUD_APP"));
    }

    @Test
    void domainGroupsFallBackToXmlWhenTheJsonHasNoVendor() throws Exception {
        // An empty orgs list leaves every host without a JSON vendor, so the XML domain group
        // decides.
        home.write("domainJson/org/org-1.json", "{\"orgs\":[]}");
        // The or group matches a host ending in mail.zoho.test or a path starting with /mail/.
        home.write("domainGroup/domainGroup-1.xml", "<domaingroups><vendor name=\"Zoho\"><cloudapp name=\"Mail\">"
                + "<group condition=\"or\">" + direct("ws_host", "ends_with", "mail.zoho.test") + direct("request_uri", "starts_with", "/mail/")
                + "</group></cloudapp></vendor></domaingroups>");
        DomainGroupManager.reLoadDomainGroup();

        assertEquals("Zoho - Mail", DomainGroupManager.getDomainInfo(request("www.zoho.test", "GET", "/mail/inbox")).get("CLOUD_APP"));
        assertEquals("Zoho", DomainGroupManager.getDomainInfo(request("mail.zoho.test", "GET", "/")).get("VENDOR"));
        assertEquals("Others", DomainGroupManager.getDomainInfo(request("www.zoho.test", "GET", "/")).get("CLOUD_APP"));
    }

    @Test
    void zohoUploadWithoutParentIdIsNamed() throws Exception {
        // zoho_request is expected to take the name from the filename query parameter even though
        // the URI carries no parent id.
        home.policies("policy_2", policy("name=\"zoho_up\"", direct("ws_host", "ends_with", "upload.zoho.test"),
                "<action name=\"parse_file_name\" value=\"zoho_request\"/>"));
        PolicyManager.reLoadPolicies();
        assertEquals("plan.docx", request("upload.zoho.test", "POST", "/api/v1/upload?filename=plan.docx").uploadedFileDetails().getFileName());
    }

    @Test
    void dropboxPathInALaterChunkIsFound() throws Exception {
        home.policies("policy_2", "<policy name=\"dbx_up\"><request_filter>" + direct("ws_host", "ends_with", "content.dropboxapi.test")
                + "</request_filter><request_content_filter>" + direct("dummy", "equals", "x") + "</request_content_filter>"
                + "<actions_list><action name=\"parse_file_name\" value=\"dropbox_content\"/></actions_list></policy>");
        PolicyManager.reLoadPolicies();
        // The first chunk holds no path, so the name must come from the later chunk that body
        // sends.
        Session upload = request("content.dropboxapi.test", "POST", "/2/files/upload");
        upload.requestReceived(new DefaultHttpContent(Unpooled.copiedBuffer("{\"autorename\":true,", StandardCharsets.UTF_8)));
        // The name keeps the leading slash of the Dropbox path.
        assertEquals("/plan.docx", body(upload, "\"path\":\"/plan.docx\"}").uploadedFileDetails().getFileName());
    }
}

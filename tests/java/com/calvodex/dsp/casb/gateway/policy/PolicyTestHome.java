/*
 * Builds a private temp home, repoints the static CasbPath locations used by the policy, list and
 * domain group tests at folders inside it, and writes a minimal agent-config.xml so AgentProperty
 * can load. Tests then write policy files with policies, policy and direct, and drive a Session
 * through request, body and response in the order the proxy pipeline feeds it. The CasbPath fields
 * are static and shared by the whole JVM, so restore must run after the tests. It puts back the
 * eight saved entries and deletes the tree.
 */
package com.calvodex.dsp.casb.gateway.policy;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A temporary server home for the policy, list and domain group tests: the CasbPath entries these
 * tests use point into it while a test class runs, and sessions are fed as the proxy feeds them.
 */
final class PolicyTestHome {

    /**
     * Holds the previous values of eight CasbPath fields in the order the constructor stores them;
     * restore reads them back by the same index, so the two lists must stay in step.
     */
    private final String[] SAVED = new String[8];

    final Path home;

    PolicyTestHome() throws Exception {
        // server.home is set only when absent, so a value given to the JVM or by an earlier test
        // class is kept.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("D-home").toString());
        }
        // Each instance gets its own directory, so two test classes never share policy or conf
        // files.
        home = Files.createTempDirectory("D-policy");
        SAVED[0] = CasbPath.conf_xml;
        SAVED[1] = CasbPath.policy1Dir;
        SAVED[2] = CasbPath.policy2Dir;
        SAVED[3] = CasbPath.policyDevDir;
        SAVED[4] = CasbPath.mapdb_appbanned;
        SAVED[5] = CasbPath.mapdb_appauthorized;
        SAVED[6] = CasbPath.domainGroupJsonDir;
        SAVED[7] = CasbPath.domainGroupDir;
        // path() creates the folders as a side effect, so once these assignments run, the conf,
        // policy, mapdb and domain group folders already exist on disk.
        CasbPath.conf_xml = path("conf/agent-config.xml");
        CasbPath.policy1Dir = path("conf/policy_1/");
        CasbPath.policy2Dir = path("conf/policy_2/");
        CasbPath.policyDevDir = path("conf/policy_dev/");
        CasbPath.mapdb_appbanned = path("conf/mapdb/CASBAPPBANNEDSERVICES.mapdb");
        CasbPath.mapdb_appauthorized = path("conf/mapdb/CASBAPPAUTHORIZEDSERVICES.mapdb");
        CasbPath.domainGroupJsonDir = path("domainJson/");
        CasbPath.domainGroupJsonOrgDir = path("domainJson/org/");
        CasbPath.domainGroupJsonDomainDir = path("domainJson/domain/");
        CasbPath.domainGroupDir = path("domainGroup/");
        // Loads a config with no extra elements so AgentProperty is initialized before any test
        // runs.
        conf("");
    }

    /** Writes agent-config.xml with the given extra elements and reloads the conf. */
    void conf(String extra) throws Exception {
        write("conf/agent-config.xml", "<agent-config><agentkey>test-key</agentkey>" + extra + "</agent-config>");
        // AgentProperty.initialize reads the file just written at CasbPath.conf_xml; each call
        // rewrites the whole file, so extras from an earlier call do not carry over.
        AgentProperty.initialize();
    }

    /**
     * A rel ending in "/" names a directory: it is created itself and the result keeps a trailing
     * separator, e.g. "conf/policy_1/" gives the home path plus "conf/policy_1" and a separator;
     * otherwise only the parent is created and the file path is returned bare.
     */
    String path(String rel) {
        File f = home.resolve(rel).toFile();
        (rel.endsWith("/") ? f : f.getParentFile()).mkdirs();
        return f.getPath() + (rel.endsWith("/") ? File.separator : "");
    }

    void write(String rel, String content) throws Exception {
        // Overwrites any earlier content; parent folders come from path().
        Files.writeString(Path.of(path(rel)), content);
    }

    /** Writes one policy file holding the given policy elements. */
    void policies(String dir, String... policies) throws Exception {
        // dir is a folder name under conf, e.g. "policy_1" gives conf/policy_1/policy-test.xml
        // inside policy1Dir; the file name is fixed, so a second call for the same dir replaces
        // the earlier policies.
        write("conf/" + dir + "/policy-test.xml", "<policies>" + String.join("", policies) + "</policies>");
    }

    void restore() {
        CasbPath.conf_xml = SAVED[0];
        CasbPath.policy1Dir = SAVED[1];
        CasbPath.policy2Dir = SAVED[2];
        CasbPath.policyDevDir = SAVED[3];
        CasbPath.mapdb_appbanned = SAVED[4];
        CasbPath.mapdb_appauthorized = SAVED[5];
        CasbPath.domainGroupJsonDir = SAVED[6];
        CasbPath.domainGroupDir = SAVED[7];
        try (java.util.stream.Stream<Path> files = Files.walk(home)) {
            // Reverse order lists a directory's children before the directory itself, so each
            // folder is empty when its turn comes; a failed delete is ignored.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A session whose request headers have been received (request policies applied). */
    static Session request(String host, String method, String uri, String... headers) {
        // The session comes from a pipeline cache that carries only the host on port 443 with no
        // channel attached.
        ServerPipeLineCache cache = new ServerPipeLineCache(null);
        cache.setHostAndPort(new HostAndPort(host, 443, "https"));
        Session session = new Session(cache).initializeNewFlowRequest();
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(method), uri);
        request.headers().add("host", host);
        // headers are name/value pairs, e.g. ("cookie", "a=1") adds one header; an odd count
        // throws ArrayIndexOutOfBoundsException. Passing "host" again adds a second host value
        // after the one above.
        for (int i = 0; i < headers.length; i += 2) {
            request.headers().add(headers[i], headers[i + 1]);
        }
        session.requestReceived(request);
        return session;
    }

    /** Feeds one request body chunk (request-content policies applied). */
    static Session body(Session session, String chunk) {
        // Each chunk arrives as last-content, so every call presents itself as the end of the
        // request body.
        session.requestReceived(new DefaultLastHttpContent(Unpooled.copiedBuffer(chunk, StandardCharsets.UTF_8)));
        return session;
    }

    /** Feeds the response headers (response policies applied). */
    static Session response(Session session, int status, String... headers) {
        // Headers follow the same name/value pairing as in request.
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status));
        for (int i = 0; i < headers.length; i += 2) {
            response.headers().add(headers[i], headers[i + 1]);
        }
        session.responseReceived(response);
        return session;
    }

    /** A request-side policy element with one filter and the given actions. */
    static String policy(String attrs, String requestFilter, String actions) {
        // attrs is placed raw in the start tag, e.g. id="1", and actions is the inner XML of
        // actions_list.
        return "<policy " + attrs + "><request_filter>" + requestFilter + "</request_filter>"
                + "<actions_list>" + actions + "</actions_list></policy>";
    }

    /**
     * Values go into the attributes as given, so they must not contain a double quote or other XML
     * markup.
     */
    static String direct(String field, String operation, String value) {
        return "<direct operation_type=\"string\" fieldname=\"" + field + "\" operation=\"" + operation
                + "\" fieldvalue=\"" + value + "\"/>";
    }
}

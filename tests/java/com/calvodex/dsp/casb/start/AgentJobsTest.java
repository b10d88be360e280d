/*
 * Runs the agent's install, start, key update, uninstall and MSI property programs, each in its
 * own JVM. They run against a management server program launched from stubs/management-server,
 * using a copy of its sample data. The server, its port, the proxy port and the data copy are set
 * up once for the class. Each test uses its own home, passed as server.home. Results are checked
 * through exit codes, agent-config.xml, a line-based TCP command port, and the
 * received/<call>.jsonl files read from the data copy.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.install.InstallAgent;
import com.calvodex.dsp.casb.uninstall.UninstallAgent;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's programs, each started from its main in its own JVM as the README runs them, against
 * the management server stand-in (also started from its main) with a copy of its sample data.
 */
class AgentJobsTest {

    /**
     * The server's data copy; tests edit it to change what the server hands out, and those edits
     * persist for later tests in the class.
     */
    static Path data;
    static int serverPort;
    static int proxyPort;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        data = Files.createTempDirectory("A1-ms");
        Path sample = Paths.get("stubs/management-server/sample-data");
        try (Stream<Path> files = Files.walk(sample)) {
            // The walk lists each directory before its contents, so createDirectories runs before
            // any file inside it is copied.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(sample.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
        proxyPort = freePort();
        // The proxy port goes into conf.json before the server starts, so the agent is handed a
        // known free port for its proxy.
        Files.writeString(data.resolve("conf.json"), new JSONObject(Files.readString(data.resolve("conf.json"))).put("PROXY_PORT", proxyPort).toString());
        serverPort = freePort();
        server = java(data, "stub.managementserver.ManagementServer", data.toString(), String.valueOf(serverPort));
        // waitFor polls every 100 ms for up to 1200 tries, about two minutes.
        waitFor(() -> listens(serverPort), "stand-in listens");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void agentStartsSyncsAnswersItsTcpPortAndReportsStop() throws Exception {
        Path home = Files.createTempDirectory("A1-home");
        assertEquals(0, run(home, InstallAgent.class.getName(), "false", "sample_access_key?skipVal=true", "http://127.0.0.1:" + serverPort));
        int tcpPort = freePort();
        // A fresh free port per test keeps the agent's TCP command port from clashing with other
        // runs.
        XmlModifier.updateParams(home.resolve("conf/agent-config.xml").toString(), new String[]{"agent_tcp_port"}, new Object[]{tcpPort});

        Process agent = java(home, StartAgent.class.getName());
        try {
            // Both server calls must be recorded before the proxy checks start.
            waitFor(() -> received("installSync").contains("\"AGENT_ALIAS\"") && received("updateStatus").contains("\"AGENT_STATUS\":\"600101\""), "registered and started");
            // the first sync brings the files the proxy needs, then the proxy starts
            waitFor(() -> listens(proxyPort), "proxy listens");
            waitFor(() -> received("updateStatus").contains("\"PROXY_STATUS\":\"600201\""), "proxy started reported");

            // ping answers with the PING_KEY it was sent.
            assertEquals("{\"PING_KEY\":\"k1\"}", tcp(tcpPort, command("ping", "{\"IS_HTTP_PING_NEEDED\":false,\"PING_KEY\":\"k1\"}")));
            assertEquals("{}", tcp(tcpPort, command("nothing", "{}")));
            // a client that sends nothing holds the port only until its read times out
            try (Socket idle = new Socket("127.0.0.1", tcpPort)) {
                // tcp waits up to 20 s for its answer, so this passes only if the agent frees the
                // port from the idle client sooner.
                assertEquals("{}", tcp(tcpPort, command("nothing", "{}")));
            }
            // A line that is not JSON, and a requestSync whose DATA has an extra field X, are both
            // expected to be closed without an answer, so readLine returns null.
            assertNull(tcp(tcpPort, "not json"));
            assertNull(tcp(tcpPort, command("requestSync", "{\"SERVER_PORT\":" + serverPort + ",\"SERVER_PROTOCOL\":\"http\",\"X\":1}")));

            // a policy, an app list and a general setting change on the server; requestSync fetches them
            long later = System.currentTimeMillis() + 5000;
            Path policy = data.resolve("policy_1/policy-customer.xml");
            Files.writeString(policy, Files.readString(policy).replace("</policies>", "<!-- v2 --></policies>"));
            Files.writeString(data.resolve("aa.txt"), "second.example\n", java.nio.file.StandardOpenOption.APPEND);
            Files.writeString(data.resolve("conf.json"), new JSONObject(Files.readString(data.resolve("conf.json"))).put("SSL_CONNECT_TIMEOUT", 90).toString());
            // The policy_1 folder's own time is bumped along with the file inside it.
            for (String f : new String[]{"policy_1/policy-customer.xml", "policy_1", "aa.txt", "conf.json"}) {
                data.resolve(f).toFile().setLastModified(later);
            }
            assertEquals("{}", tcp(tcpPort, command("requestSync", "{\"SERVER_PORT\":" + serverPort + ",\"SERVER_PROTOCOL\":\"http\"}")));
            Path conf = home.resolve("conf/agent-config.xml");
            waitFor(() -> Files.readString(conf).contains("<ssl_connect_timeout>90</ssl_connect_timeout>")
                    && Files.readString(conf).contains("<aaUpdateTime>" + later + "</aaUpdateTime>")
                    && Files.readString(home.resolve("conf/policy_1/policy-customer.xml")).contains("v2"), "synced");
            waitFor(() -> Files.readString(home.resolve("backupGateway/conf/agent-config.properties")).contains("PROXY_PORT=" + proxyPort), "backup gateway conf");
        } finally {
            // destroy asks the agent to end, and waiting for it gives its shutdown report time to
            // reach the server before the status check below.
            agent.destroy();
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        }
        assertTrue(received("updateStatus").contains("\"AGENT_STATUS\":\"600102\""));
    }

    /** A start that fails after STARTED was sent ends the agent, and the server hears it stopped once. */
    @Test
    void aStartThatFailsEndsTheAgentAndReportsStoppedOnce() throws Exception {
        Path home = Files.createTempDirectory("A1-home");
        assertEquals(0, run(home, InstallAgent.class.getName(), "false", "sample_access_key?skipVal=true", "http://127.0.0.1:" + serverPort));
        XmlModifier.updateParams(home.resolve("conf/agent-config.xml").toString(),
                new String[]{"agent_tcp_port", "feed_current_full_version"}, new Object[]{freePort(), "x"});
        // Taking a snapshot first lets the check count only lines added by this run.
        String before = received("updateStatus");
        Process agent = java(home, StartAgent.class.getName());
        try {
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent kept running half started");
        } finally {
            agent.destroy();
            agent.waitFor(60, TimeUnit.SECONDS);
        }
        String after = received("updateStatus").substring(before.length());
        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches; e.g. one match in "a M b" gives two pieces.
        assertEquals(1, after.split("\"AGENT_STATUS\":\"600102\"", -1).length - 1, after);
    }

    /** Only an agent that has no uid yet needs the server to start: it registers once. */
    @Test
    void startNeedsTheServerOnlyToRegister() throws Exception {
        Path home = Files.createTempDirectory("A1-home");
        // The server URL points at a free port nobody listens on, yet this install is expected to
        // exit 0.
        assertEquals(0, run(home, InstallAgent.class.getName(), "false", "sample_access_key?skipVal=true", "http://127.0.0.1:" + freePort()));
        int tcpPort = freePort();
        XmlModifier.updateParams(home.resolve("conf/agent-config.xml").toString(), new String[]{"agent_tcp_port"}, new Object[]{tcpPort});
        // With no uid and no server, StartAgent is expected to exit 0 without ever opening its TCP
        // port.
        assertEquals(0, run(home, StartAgent.class.getName()));
        assertFalse(listens(tcpPort));

        // Once agent_uid is set, the same start is expected to run with the server still
        // unreachable.
        XmlModifier.updateParams(home.resolve("conf/agent-config.xml").toString(), new String[]{"agent_uid"}, new Object[]{7});
        Process agent = java(home, StartAgent.class.getName());
        try {
            waitFor(() -> listens(tcpPort), "registered agent starts with the server down");
        } finally {
            agent.destroy();
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        }
    }

    @Test
    void installKeyUpdateAndUninstallGoThroughTheServer() throws Exception {
        Path home = Files.createTempDirectory("A1-home");
        String url = "http://127.0.0.1:" + serverPort;
        Path conf = home.resolve("conf/agent-config.xml");
        // exit codes are the installer's codes mod 256: 401 refused key, 499 server unreachable
        assertEquals(401 % 256, run(home, InstallAgent.class.getName(), "false", "unknown_key", url));
        // A refused key leaves no config file behind.
        assertFalse(Files.exists(conf));
        assertEquals(0, run(home, InstallAgent.class.getName(), "false", "sample_access_key", url));
        assertEquals("sample_access_key", new AgentConf(conf.toString()).getDecryptedEncApiKey());
        // 499 % 256 is 243.
        assertEquals(499 % 256, run(home, InstallAgent.class.getName(), "false", "sample_access_key", "http://127.0.0.1:" + freePort()));

        XmlModifier.updateParams(conf.toString(), new String[]{"agent_uid"}, new Object[]{7});
        // The update is refused until second_key is appended to the server's keys.txt below.
        assertEquals(401 % 256, run(home, AgentKeyUpdater.class.getName(), "second_key"));
        Files.writeString(data.resolve("keys.txt"), "second_key\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals(0, run(home, AgentKeyUpdater.class.getName(), "second_key"));
        AgentConf updated = new AgentConf(conf.toString());
        assertEquals("second_key", updated.getDecryptedEncApiKey());
        // A successful key update clears the stored uid.
        assertNull(updated.getAgentUID());

        assertEquals(0, run(home, UninstallAgent.class.getName(), "AGENT_UNINSTALLED_BGATEWAY_DELETED"));
        assertTrue(received("updateStatus").contains("\"AGENT_STATUS\":\"600106\""));
        assertEquals(255, run(home, UninstallAgent.class.getName(), "UNINSTALLED"));
    }

    @Test
    void msiPropertiesCarryVersionAndChecksum() throws Exception {
        Path dir = Files.createTempDirectory("A1-msi");
        byte[] msi = "not really an msi".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("agent.msi"), msi);
        // Runs in-process; the expected checksum is the SHA-256 of the file bytes as lowercase
        // hex, and the two properties are expected in version-then-checksum order.
        GetMSIProperties.main(new String[]{dir.resolve("out.properties").toString(), dir.resolve("agent.msi").toString(), "true"});
        assertEquals(Arrays.asList("com.me.dsp.casb.gateway.version=2.0.4.0",
                "com.me.dsp.casb.gateway.checksum=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(msi))),
                Files.readAllLines(dir.resolve("out.properties")));
    }

    @Test
    void msiPropertiesFailWhenTheMsiIsMissing() throws Exception {
        Path dir = Files.createTempDirectory("A1-msi-missing");
        // Runs in a child JVM because the failure is observed as exit code 1; no properties file
        // may be left.
        assertEquals(1, run(dir, GetMSIProperties.class.getName(), dir.resolve("out.properties").toString(), dir.resolve("none.msi").toString(), "true"));
        assertFalse(Files.exists(dir.resolve("out.properties")));
    }

    private static String command(String url, String data) {
        // DATA is a JSON text nested as a string value, and URL is the command name under
        // api/agent/webgateway/.
        return new JSONObject().put("URL", "api/agent/webgateway/" + url).put("DATA", data).toString();
    }

    /** One request line, one answer line (null when the agent closes without answering). */
    private static String tcp(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A 20 s read timeout keeps a silent agent from hanging the test.
            s.setSoTimeout(20000);
            new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
            // Only the first answer line is read; null means the agent closed the connection.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    private static String received(String call) throws Exception {
        Path f = data.resolve("received/" + call + ".jsonl");
        // Returns an empty string until the server has recorded that call.
        return Files.exists(f) ? Files.readString(f) : "";
    }

    private static Process java(Path home, String mainClass, String... args) throws Exception {
        // The child uses the same JDK and classpath as the test JVM, with the internal packages
        // exported that the agent needs.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.provider.certpath=ALL-UNNAMED",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // The nanoTime in the file name keeps several processes run in one home from overwriting
        // each other's output.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("out-" + System.nanoTime() + ".txt").toFile()).start();
    }

    private static int run(Path home, String mainClass, String... args) throws Exception {
        Process p = java(home, mainClass, args);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), mainClass + " did not end");
        return p.exitValue();
    }

    private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 1200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what);
    }

    private static boolean listens(int port) {
        // A successful connect means something accepts on the port; the connection is closed at
        // once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, which is released on close, so another process
        // could take it before the test uses it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}

/*
 * Stand-in for the management server's store (part of the management server stand-in, see
 * ManagementServer). Everything the stand-in answers comes from one data folder:
 *
 *   conf.json                            general conf (GENERAL, requestConf)
 *   ca.json                              CA conf (CA_CONF, requestCAConf): CA_KEY, CA_CERT_NAME, CERT_*, TRUST_*
 *   keystore/keystore.jks                CA keystore (CA_FILE), password CA_KEY, alias cacertss
 *   ck.json                              CK_KEY, the client keystore password
 *   client_keystore/client_keystore.jks  client keystore (CK)
 *   aa.txt, ab.txt                       authorized / banned domains, one a line (AA, AB)
 *   policy_1/policy-customer.xml         POLICY_1
 *   policy_2/policy-*.xml                POLICY_2 (sent as a zip)
 *   threat.json                          THREAT_OAUTH_TOKEN, THREAT_FEED_URL, THREAT_FEED_VERSION (THREAT)
 *   agent-requirements.json              ZCP agent requirements
 *   agent-version.txt                    optional: the agent version the server expects
 *   keys.txt                             access keys the server knows, one a line
 *   agents.json                          registered agents by uid (written by the stand-in)
 *   received/<call>.jsonl                one JSON line per call received (written by the stand-in)
 *
 * A part's version is the newest modification time (ms) of its files, 0 when its main file is
 * missing.
 */
package stub.managementserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class DataFolder {

    /** The parts whose versions are update times the agent reports in its version map. */
    static final String[] TIMED_PARTS = {"GENERAL", "CA_CONF", "CK", "AA", "AB", "POLICY_1", "POLICY_2"};

    /** The agent checks that an app list file is at least 1000 KB, so the store is laid out at this size. */
    private static final long APP_LIST_START_SIZE = 1024 * 1024;

    private final File dir;

    public DataFolder(File dir) {
        this.dir = dir;
        new File(dir, "received").mkdirs();
    }

    public File file(String name) {
        return new File(dir, name);
    }

    /** The files of a part; the first one must exist for the part to exist. */
    private File[] partFiles(String part) {
        switch (part) {
            case "GENERAL":
                return new File[]{file("conf.json")};
            case "CA_CONF":
            case "CA_FILE":
                return new File[]{file("keystore/keystore.jks"), file("ca.json")};
            case "CK":
                return new File[]{file("client_keystore/client_keystore.jks"), file("ck.json")};
            case "AA":
                return new File[]{file("aa.txt")};
            case "AB":
                return new File[]{file("ab.txt")};
            case "POLICY_1":
                return new File[]{file("policy_1/policy-customer.xml"), file("policy_1")};
            case "POLICY_2":
                List<File> files = new ArrayList<>(policy2Files());
                if (!files.isEmpty()) {
                    files.add(file("policy_2"));
                }
                return files.toArray(new File[0]);
            default:
                return new File[0];
        }
    }

    public long version(String part) {
        File[] files = partFiles(part);
        if (files.length == 0 || !files[0].exists()) {
            return 0L;
        }
        long newest = 0L;
        for (File f : files) {
            newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }

    public List<File> policy2Files() {
        List<File> files = new ArrayList<>();
        File[] all = file("policy_2").listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && f.getName().startsWith("policy-") && f.getName().endsWith(".xml")) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /** The parts whose version on the server differs from the one the agent sent. */
    public JSONArray modifiedParts(Map<String, String> agentVersions) {
        JSONArray modified = new JSONArray();
        boolean timesChanged = false;
        for (String part : TIMED_PARTS) {
            long serverVersion = version(part);
            if (serverVersion != 0L && !String.valueOf(serverVersion).equals(agentVersions.get(part))) {
                modified.put(part);
                if (part.equals("CA_CONF")) {
                    modified.put("CA_FILE");
                } else if (!part.equals("GENERAL")) {
                    timesChanged = true;
                }
            }
        }
        // The agent learns the update times of CK, AA, AB and the policies from the general conf,
        // so that part goes first whenever one of them changed.
        if (timesChanged && version("GENERAL") != 0L && !modified.toList().contains("GENERAL")) {
            JSONArray withGeneral = new JSONArray().put("GENERAL");
            modified.forEach(withGeneral::put);
            modified = withGeneral;
        }
        return modified;
    }

    public JSONObject readJson(String name) throws IOException {
        File f = file(name);
        if (!f.isFile()) {
            return null;
        }
        return new JSONObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
    }

    /** Non-blank lines that are not comments (#), trimmed. */
    public List<String> readList(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        File f = file(name);
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** A MapDB file holding the hash set "domainsSet" of the domains listed in the named file. */
    public byte[] buildAppList(String listName) throws IOException {
        File tmp = File.createTempFile("applist", ".mapdb", dir);
        tmp.delete();
        try {
            DB db = DBMaker.fileDB(tmp).allocateStartSize(APP_LIST_START_SIZE).make();
            try {
                @SuppressWarnings("unchecked")
                Set<String> domainsSet = (Set<String>) db.hashSet("domainsSet").createOrOpen();
                domainsSet.addAll(readList(listName));
            } finally {
                db.close();
            }
            return Files.readAllBytes(tmp.toPath());
        } finally {
            tmp.delete();
        }
    }

    public byte[] zipPolicy2() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : policy2Files()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Appends one JSON line to received/<call>.jsonl. */
    public synchronized void record(String call, JSONObject line) throws IOException {
        Files.writeString(file("received/" + call + ".jsonl").toPath(), line.toString() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public synchronized JSONObject agents() throws IOException {
        JSONObject agents = readJson("agents.json");
        return agents == null ? new JSONObject() : agents;
    }

    public synchronized void saveAgents(JSONObject agents) throws IOException {
        Files.writeString(file("agents.json").toPath(), agents.toString(2), StandardCharsets.UTF_8);
    }

    /** Records an agent under the uid given, or under the next free uid, and returns the uid. */
    public synchronized long register(String uid, JSONObject agent) throws IOException {
        JSONObject agents = agents();
        long next = 1L;
        for (String key : agents.keySet()) {
            next = Math.max(next, Long.parseLong(key) + 1);
        }
        long agentUid = uid == null ? next : Long.parseLong(uid);
        agents.put(String.valueOf(agentUid), agent);
        saveAgents(agents);
        return agentUid;
    }
}

/*
 * Classifies files by reading their document properties through a small pool of long-running
 * ExifTool processes. startExifToolPool fills a bounded queue with sessions, each a process
 * started in stay-open mode and confirmed by a version handshake. getCustomProperty borrows a
 * session, restarts or re-checks it if it is dead or long idle, writes one command batch naming
 * the configured labels and the file, reads output up to the ready marker, and scans it for a
 * label and its value. The session then goes back to the queue, restarted first if the call
 * failed, and shutdownExifToolPool ends the processes still queued.
 */
package com.calvodex.dsp.casb.gateway.riskAnalysis;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * All state is static, so every caller shares the same sessions and cached lists;
 * startExifToolPool must run before getCustomProperty, otherwise the poll on a null pool throws
 * and the call returns ERROR.
 */
public class FileClassifier {

    public static final long LARGE_FILE_THRESHOLD = 50_000_000L;
    private static final Logger LOGGER = Logger.getLogger("ReportLogger");
    /**
     * These fixed results compute their blocked flag during class initialisation, so the
     * configuration behind AgentProperty.conf() must be readable by then; "NA", "--" or "ERR"
     * count as blocked only if listed among the restricted values.
     */
    private static final ClassificationInfo NA = new ClassificationInfo(null, null, "NA");
    private static final ClassificationInfo UNCLASSIFIED= new ClassificationInfo(null, null, "--");
    private static final ClassificationInfo ERROR= new ClassificationInfo(null, null, "ERR");

    /**
     * Filled lazily: labels are the metadata tags requested from ExifTool, values are the
     * classifications treated as restricted.
     */
    public static List<String> classificationLabels = null;
    public static List<String> classificationValues = null;
    /**
     * A pool of four allows at most four classifications at once; timeouts are 2 s to borrow a
     * session, 5 s for a reply, 5 s for the startup handshake and 2 s for the idle check.
     */
    private static final int EXIFTOOL_POOL_SIZE = 4;
    private static final long EXIFTOOL_POOL_TIMEOUT_MS = 2000;
    private static final long EXIFTOOL_RESPONSE_TIMEOUT_MS = 5000;
    private static final long EXIFTOOL_STARTUP_HANDSHAKE_TIMEOUT_MS = 5000;
    private static final long EXIFTOOL_QUICK_HANDSHAKE_TIMEOUT_MS = 2000;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms; a session idle longer than this must pass a handshake
     * before use.
     */
    private static final long MAX_IDLE_MILLIS = 2 * 60 * 60 * 1000L;
    private static final int RESTART_ATTEMPTS = 2;
    /**
     * Holds idle sessions; a session is taken out while in use, so only one caller writes to its
     * process at a time.
     */
    private static BlockingQueue<ExifToolSession> exifToolPool;
    private static final AtomicInteger SESSION_COUNTER = new AtomicInteger(0);

    /**
     * Sessions start one after another; if one fails, the IOException is logged and the queue
     * keeps only those started before it, so the pool can hold fewer than four.
     */
    public static void startExifToolPool() {
        try {
            exifToolPool = new ArrayBlockingQueue<>(EXIFTOOL_POOL_SIZE);
            for (int i = 0; i < EXIFTOOL_POOL_SIZE; i++) {
                exifToolPool.add(new ExifToolSession());
            }
            LOGGER.log(Level.INFO, "ExifTool pool started.");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize ExifTool pool", e);
        }
    }

    /**
     * Only sessions sitting in the queue at this moment are closed; nothing happens if the pool
     * was never started.
     */
    public static void shutdownExifToolPool() {
        if (exifToolPool != null) {
            for (ExifToolSession session : exifToolPool) {
                session.close();
            }
            exifToolPool.clear();
            LOGGER.log(Level.INFO, "ExifTool pool shutdown.");
        }
    }

    /**
     * Loaded once from configuration and then reused. The regex strips whitespace around commas,
     * so "A , B" gives [A, B], and an empty setting gives an empty list.
     */
    private static List<String> getFileClassificationLabels() {
        if (classificationLabels == null) {
            // The filter drops a leading empty item, so ",A" splits to ["", "A"] and gives [A].
            classificationLabels = Arrays.stream(AgentProperty.conf().getFileClassificationLabels().split("\\s*,\\s*")).filter(label -> !label.isEmpty()).collect(Collectors.toList());
        }
        return classificationLabels;
    }

    /**
     * Parsed like the labels: comma-separated, whitespace around commas stripped, empty items
     * dropped, cached after the first call.
     */
    private static List<String> getFileClassificationValues() {
        if (classificationValues == null) {
            classificationValues = Arrays.stream(AgentProperty.conf().getFileClassificationValues().split("\\s*,\\s*")).filter(value -> !value.isEmpty()).collect(Collectors.toList());
        }
        return classificationValues;
    }

    /**
     * Exact, case-sensitive match; a null classification gives false because the parsed list holds
     * no nulls.
     */
    public static boolean isRestrictedClassification(String classification){
        return getFileClassificationValues().contains(classification);
    }

    /**
     * Wraps one ExifTool process: its stdin is the command writer and its merged stdout and stderr
     * the reader; lastUsed drives the idle check, and restarts keep the same sessionId.
     */
    private static class ExifToolSession {
        private Process process;
        private BufferedWriter writer;
        private BufferedReader reader;
        private long lastUsed = System.currentTimeMillis();
        private final int sessionId = SESSION_COUNTER.incrementAndGet();
        ExifToolSession() throws IOException {
            startProcess();
            LOGGER.log(Level.INFO, "Started ExifTool session id={0}", new Object[]{sessionId});
        }
        /**
         * Each attempt launches a fresh process and handshakes; on success it returns with
         * process, writer and reader set, otherwise it kills that process, and after
         * RESTART_ATTEMPTS failures it throws, carrying the last handshake IOException if one
         * occurred.
         */
        private void startProcess() throws IOException {
            IOException ioFailure = null;
            for( int attempt = 1; attempt <= RESTART_ATTEMPTS; attempt++) {
                // With "-stay_open True" and "-@ -" ExifTool reads arguments one per line from
                // stdin and stays running; each batch ends with "-execute" and its reply ends with
                // "{ready}".
                String[] command = {CasbPath.exifToolExe, "-stay_open", "True", "-@", "-"};
                long startTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "Starting ExifTool session={0}, attempt={1}", new Object[]{sessionId, attempt});
                // Merging stderr means error text arrives in the same stream the reply loops read,
                // ahead of the "{ready}" marker.
                process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .start();
                writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                boolean handshake = false;
                try {
                    handshake = performHandshake(EXIFTOOL_STARTUP_HANDSHAKE_TIMEOUT_MS);
                } catch (IOException ioe) {
                    ioFailure = ioe;
                    LOGGER.log(Level.WARNING, "ExifTool (session=" + sessionId + ") handshake IO error (attempt=" + attempt + ")", ioe);
                }
                if (handshake) {
                    long duration = System.currentTimeMillis() - startTime;
                    LOGGER.log(Level.INFO, "ExifTool ({0}) handshake succeeded at attempt={1}, duration={2}ms",
                            new Object[]{sessionId, attempt, duration});
                    return;
                } else {
                    try {
                        // Killing the failed process keeps it from lingering once the next attempt
                        // overwrites the fields.
                        process.destroyForcibly();
                    } catch (Exception ignore) {
                    }
                    LOGGER.log(Level.WARNING, "ExifTool session={0} handshake failed attempt={1} {2} timeout: {3}ms",
                            new Object[]{sessionId, attempt,
                                    ioFailure != null ? ": " + ioFailure.getMessage() : "",
                                    (System.currentTimeMillis() - startTime)});
                }
            }
            throw new IOException("Failed to start ExifTool (session=" + sessionId + ") after retries", ioFailure);
        }
        /**
         * Sends a version request and discards lines until "{ready}"; polling ready() with 50 ms
         * sleeps lets the loop stop at the deadline while nothing is pending. Returns false on end
         * of stream, timeout or interrupt, restoring the interrupt flag in the last case.
         */
        private boolean performHandshake(long timeoutMs) throws IOException {
            writer.write("-ver\n-execute\n");
            writer.flush();
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                if (reader.ready()) {
                    String line = reader.readLine();
                    if (line == null) {
                        return false;
                    }
                    if (line.equals("{ready}")) {
                        return true;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            return false;
        }
        void markUsed() {
            lastUsed = System.currentTimeMillis();
        }
        /**
         * Strictly greater: with the two-hour limit, 7,300,000 ms idle is stale, exactly 7,200,000
         * ms is not.
         */
        boolean isStale(long maxIdleMillis) {
            return System.currentTimeMillis() - lastUsed > maxIdleMillis;
        }
        long getIdleMillis() {
            return System.currentTimeMillis() - lastUsed;
        }
        boolean isAlive() {
            return process != null && process.isAlive();
        }
        /**
         * A failed restart is only logged, so the caller still holds the session and relies on
         * later isAlive checks to try again.
         */
        void restart() {
            LOGGER.log(Level.INFO, "Restarting ExifTool session id={0}", new Object[]{sessionId});
            close();
            try {
                startProcess();
                LOGGER.log(Level.INFO, "Restarted ExifTool session id={0}", new Object[]{sessionId});
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to restart ExifTool process id=" + sessionId, e);
            }
        }
        /**
         * A successful handshake also consumes its own output, leaving the reader positioned for
         * the next command; an IOException counts as failure.
         */
        boolean quickValidate(long timeoutMs) {
            long idle = getIdleMillis();
            LOGGER.log(Level.FINE, "Quick validating ExifTool session id={0}, idle={1}ms",
                    new Object[]{sessionId, idle});
            try {
                boolean ok = performHandshake(timeoutMs);
                if (ok) {
                    LOGGER.log(Level.INFO, "Quick handshake success session id={0}", new Object[]{sessionId});
                } else {
                    LOGGER.log(Level.WARNING, "Quick handshake timeout/failure session id={0}", new Object[]{sessionId});
                }
                return ok;
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, "Quick handshake IO error session id=" + sessionId, ioe);
                return false;
            }
        }
        /**
         * Each step has its own catch so one failure does not skip the rest, and the outer catch
         * keeps close from throwing.
         */
        void close() {
            try {
                if (process != null && process.isAlive()) {
                    if (writer != null) {
                        try {
                            // Asks ExifTool to leave stay-open mode and exit by itself before
                            // destroy is used; sent only while the process is alive.
                            writer.write("-stay_open\nFalse\n");
                            writer.flush();
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Error sending stay_open False to ExifTool (session id=" + sessionId + ")", e);
                        }
                        try {
                            writer.close();
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Error closing writer (session id=" + sessionId + ")", e);
                        }
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Error closing reader (session id=" + sessionId + ")", e);
                    }
                }
                if (process != null) {
                    process.destroy();
                    try {
                        // Gives the process 3 s to end after destroy, then kills it forcibly.
                        if (!process.waitFor(3, TimeUnit.SECONDS)) {
                            LOGGER.log(Level.WARNING,
                                    "ExifTool process (session id={0}) did not terminate, forcing destroy.",
                                    new Object[]{sessionId});
                            process.destroyForcibly();
                        }
                    } catch (InterruptedException ie) {
                        LOGGER.log(Level.WARNING, "Interrupted while waiting for ExifTool process (session id=" + sessionId + ") to terminate", ie);
                        process.destroyForcibly();
                        Thread.currentThread().interrupt();
                    }
                }
                LOGGER.log(Level.INFO, "ExifTool process closed (session id={0})", new Object[]{sessionId});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error closing ExifTool session (session id=" + sessionId + ")", e);
            }
        }
    }

    /**
     * Returns NA for an unsupported OS or no configured labels, UNCLASSIFIED ("--") for empty,
     * .txt or .csv files or when no label matches, ERROR ("ERR") when no session frees up in 2 s,
     * the reply times out or any exception occurs, and otherwise the path, matched label and
     * value.
     */
    public static ClassificationInfo getCustomProperty(String filePath, Long fileSize) {

        // ExifTool runs on Windows (bundled) and on Linux (the system's exiftool).
        if (!AgentProperty.isWindows() && !AgentProperty.getOSName().toLowerCase().contains("linux")) {
            // Returns before touching the pool, so on these systems the pool is never used.
            LOGGER.log(Level.INFO, "ExifTool is not supported on this OS: {0}", System.getProperty("os.name"));
            return NA;
        }

        // A null size counts as unknown and skips this shortcut; only exactly zero returns early.
        if (fileSize != null && fileSize == 0) {
            LOGGER.log(Level.INFO, "ExifTool - empty file: {0}", filePath);
            return UNCLASSIFIED;
        }

        // The check ignores case, so "DATA.CSV" is skipped too; a null path is not skipped here.
        boolean isTextOrCsvFile = filePath != null &&
                (filePath.toLowerCase().endsWith(".txt") || filePath.toLowerCase().endsWith(".csv"));

        if (isTextOrCsvFile) {
            LOGGER.log(Level.INFO, "ExifTool - skipping this file type: {0}", filePath);
            return UNCLASSIFIED;
        }

        // With no labels nothing can match, so the pool is skipped and NA returned.
        if (!getFileClassificationLabels().isEmpty()) {
            ExifToolSession session = null;
            // Set true only on the two normal returns; the finally block uses it to decide whether
            // the session goes back as it is.
            boolean sessionValid = false;
            List<String> outputLines = new ArrayList<>();
            try {
                // Waits at most 2 s; with all sessions on loan the caller gets ERROR instead of
                // blocking.
                session = exifToolPool.poll(EXIFTOOL_POOL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (session == null) {
                    LOGGER.log(Level.SEVERE, "ExifTool pool is full or busy, degrading classification.");
                    return ERROR;
                }

                if (!session.isAlive()) {
                    LOGGER.log(Level.WARNING, "Session {0} not alive, restarting", new Object[]{session.sessionId});
                    session.restart();
                } else if (session.isStale(MAX_IDLE_MILLIS)) {
                    // Perform quick validation via mini-handshake
                    boolean ok = session.quickValidate(EXIFTOOL_QUICK_HANDSHAKE_TIMEOUT_MS);
                    if (!ok) {
                        LOGGER.log(Level.INFO, "Idle session failed quick validation, restarting id={0}",
                                new Object[]{session.sessionId});
                        session.restart();
                    }
                }
                // Marked before the command, so the idle clock resets even if the command then
                // fails.
                session.markUsed();

                // One argument per line, as "-@ -" expects. With labels [Classification,
                // Sensitivity] and path /docs/a.docx the batch is -a, -G1, -Propert*,
                // -Classification, -Sensitivity, -s, /docs/a.docx, -execute, each on its own line.
                StringBuilder cmdBuilder = new StringBuilder();
                cmdBuilder.append("-a\n-G1\n-Propert*\n");
                for (String fileClassificationLabel : getFileClassificationLabels()) {
                    cmdBuilder.append("-").append(fileClassificationLabel).append("\n");
                }
                cmdBuilder.append("-s\n");
                cmdBuilder.append(filePath).append("\n");
                cmdBuilder.append("-execute\n");

                session.writer.write(cmdBuilder.toString());
                session.writer.flush();

                String classificationValue = null;
                long start = System.currentTimeMillis();
                boolean readyReceived = false;
                // Collects reply lines until "{ready}" with the same 50 ms polling; end of stream
                // exits without the marker and is handled like a timeout.
                while (System.currentTimeMillis() - start < EXIFTOOL_RESPONSE_TIMEOUT_MS) {
                    if (!session.reader.ready()) {
                        Thread.sleep(50);
                        continue;
                    }
                    String line = session.reader.readLine();
                    if (line == null) break;
                    if (line.equals("{ready}")) {
                        readyReceived = true;
                        break;
                    }
                    outputLines.add(line);
                }
                // Without the marker part of this reply may still be unread, so the session is
                // restarted rather than reused, and the finally block restarts it again since
                // sessionValid is still false.
                if (!readyReceived) {
                    LOGGER.log(Level.WARNING, "ExifTool did not respond in time, restarting process.");
                    LOGGER.log(Level.INFO, "Returning ERROR (ERR) for file: {0}, fileSize: {1} outputLines: {2}",
                            new Object[]{filePath, fileSize, outputLines});
                    session.restart();
                    return ERROR;
                }

                // Lines are scanned in output order and labels in configured order within each
                // line, so the first line containing any label wins; matching is by substring, so
                // label "Class" also matches a line naming "Classification".
                for(int i = 0; i < outputLines.size(); i++){
                    for (String classificationLabel : getFileClassificationLabels()) {
                        if (outputLines.get(i).contains(classificationLabel)) {
                            // A line naming the label and "PropertyName" holds a name whose value
                            // is on the next line containing "Property " with the space; i jumps
                            // there, and if none follows the value stays null and scanning
                            // continues.
                            if (outputLines.get(i).contains("PropertyName")) {
                                for (int j = i + 1; j < outputLines.size(); j++) {
                                    if (outputLines.get(j).contains("Property ")) {
                                        classificationValue = outputLines.get(j).split(":", 2)[1].trim();
                                        i = j;
                                        break;
                                    }
                                }
                            } else if (outputLines.get(i).contains(":")) {
                                // Takes everything after the first colon, trimmed; the split limit
                                // of 2 keeps later colons, so "[XMP-dc] Classification : Secret:
                                // A" gives "Secret: A".
                                classificationValue = outputLines.get(i).split(":", 2)[1].trim();
                            }

                            // An empty value, as in "Classification :", gives "", which is not
                            // null and is still returned.
                            if (classificationValue != null){
                                LOGGER.log(Level.INFO, "Classification found: {0} for filepath: {1}", new Object[]{classificationValue, filePath});
                                sessionValid = true;
                                return new ClassificationInfo(filePath, classificationLabel, classificationValue);
                            }
                        }
                    }
                }

                // The reply ended with the marker, so the session is in a known state and can be
                // reused unchanged.
                sessionValid = true;

                LOGGER.log(Level.INFO, "Returning UNCLASSIFIED (--) for file: {0}, fileSize: {1}, outputLines: {2}",
                        new Object[]{filePath, fileSize, outputLines});
                return UNCLASSIFIED;

            } catch (Exception e) {
                // Interrupted waits, failed writes to a dead process and a null pool all end here
                // as ERROR.
                LOGGER.log(Level.SEVERE, "Exception while getting File Classification via ExifTool pool", e);
                LOGGER.log(Level.INFO, "Returning ERROR (ERR) for file: {0}, fileSize: {1}, outputLines: {2}",
                        new Object[]{filePath, fileSize, outputLines});
                return ERROR;
            } finally {
                // Every borrowed session is offered back, restarted first if its call ended
                // abnormally or its process died; if that restart fails, the session still returns
                // and the next borrower's isAlive check restarts it.
                if (session != null) {
                    if (session.isAlive() && sessionValid) {
                        exifToolPool.offer(session);
                    } else {
                        LOGGER.log(Level.WARNING, "Session not valid or not alive, restarting before returning to pool.");
                        session.restart();
                        exifToolPool.offer(session);
                    }
                }
            }
        }

        return NA;
    }

    /**
     * Result of one classification; the blocked flag is computed once in the constructor from the
     * restricted values.
     */
    public static class ClassificationInfo {
        protected String filePath;
        protected String classificationLabel;
        protected String classification;
        protected boolean isBlockedClassification;

        /**
         * Leaves every field null and the flag false; subclasses must set them.
         */
        protected ClassificationInfo(){

        }

        ClassificationInfo(String filePath, String classificationLabel, String classification){
            this.filePath = filePath;
            this.classificationLabel = classificationLabel;
            this.classification = classification;
            this.isBlockedClassification = isRestrictedClassification(classification);
        }

        public String getFilePath(){
            return this.filePath;
        }

        public String getClassificationLabel(){
            return this.classificationLabel;
        }

        public String getClassification(){
            LOGGER.log(Level.FINE, "Classification Meow : {0} {1} {2}",new Object[]{this.filePath, this.classificationLabel, this.classification});
            return this.classification;
        }

        public boolean isBlockedClassification(){
            return this.isBlockedClassification;
        }
    }

}

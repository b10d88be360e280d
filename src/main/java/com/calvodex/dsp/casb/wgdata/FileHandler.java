/*
 * Static helpers for temp data files: atomic rename, writing a batch of JSON records, reading the
 * first line back, and deletion. The write and delete methods log failures and return FALSE, while
 * rename and readRawStrFromFile throw IOException. Under ZCP a batch is written one JSON object
 * per line, and the record count and the last record's TIME are stored as user-defined file
 * attributes. Otherwise the whole array goes on a single line, which is the form readFromFile
 * parses back.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.db.GatewayData;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHandler {

    private static final Logger COMM_LOGG = Logger.getLogger("CommLogger");

    private FileHandler() {
    }

    /**
     * The target stays in the source's directory. With ATOMIC_MOVE the file appears under the new
     * name in one step or the move throws; REPLACE_EXISTING overwrites a file already there. The
     * existence checks after the move only log and never throw.
     */
    public static void rename(Path source, String newfileName) throws IOException {
        COMM_LOGG.log(Level.INFO, "Casb - {0} - Renaming tempfile from {1} to {2}",
                new Object[]{FileHandler.class.getSimpleName(), source.getFileName(), newfileName});
        final Path destPath = source.resolveSibling(newfileName);
        Files.move(source, destPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        File sourceFile = source.toFile();
        File destFile = destPath.toFile();
        boolean isSourceFileExists = sourceFile.exists();
        boolean isDestFileExists = destFile.exists();
        if (isSourceFileExists || !isDestFileExists) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Unexpected behaviour while renaming tempfile from {1} to {2} - Reason : isSourceFileExists = {3}, isDestFileExists = {4}",
                    new Object[]{FileHandler.class.getSimpleName(), source.getFileName(), newfileName, isSourceFileExists, isDestFileExists});
        }
    }

    /**
     * Opening the stream truncates any existing file. PrintStream does not throw on write errors,
     * so checkError after flush is the only sign of a partial write, and it is turned into an
     * IOException that makes the method return FALSE.
     */
    public static Boolean writeFlowRequestToFile(String fileName, JSONArray data) {
        try (FileOutputStream fileOut = new FileOutputStream(fileName);
             PrintStream printOut = new PrintStream(fileOut)) {
            if (AgentProperty.conf().isZcp()) {
                JSONObject jObject = new JSONObject();
                // Each element must be a JSONObject or the cast throws and the method returns
                // FALSE. Example: 3 objects give 3 lines, no_of_logs "3", and time_of_logs taken
                // from the third object.
                for (int i = 0; i < data.length(); i++) {
                    jObject = (JSONObject) data.get(i);
                    printOut.println(jObject.toString());
                }
                printOut.flush();
                if (printOut.checkError()) {
                    throw new IOException("Write to file " + fileName + " did not complete");
                }
                final Path path = new File(fileName.toString()).toPath();
                // This needs a file system with user-defined attributes; if setting them fails,
                // the data is already written but FALSE is returned. An empty array leaves jObject
                // as the new empty object, so no_of_logs is "0" and no time attribute is set.
                Files.setAttribute(path, "user:no_of_logs", String.valueOf(data.length()).getBytes());
                if(jObject.has(GatewayData.TIME.name())) {
                    final String time = String.valueOf(jObject.getLong(GatewayData.TIME.name()));
                    Files.setAttribute(path, "user:time_of_logs", time.getBytes());
                }
            } else {
                printOut.println(data.toString());
                printOut.flush();
                if (printOut.checkError()) {
                    throw new IOException("Write to file " + fileName + " did not complete");
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Error while writeFlowRequestToFile {1} - Reason : {2}", new Object[]{FileHandler.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Same truncation and checkError handling as above, with data.toString() written as one line.
     */
    public static Boolean writeToFile(String fileName, Object data) {
        try (FileOutputStream fileOut = new FileOutputStream(fileName);
             PrintStream printOut = new PrintStream(fileOut)) {
            printOut.println(data.toString());
            printOut.flush();
            if (printOut.checkError()) {
                throw new IOException("Write to file " + fileName + " did not complete");
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Error while writeToFile {1} - Reason : {2}", new Object[]{FileHandler.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Reads only the first line and returns null for an empty file; a missing file throws.
     */
    public static String readRawStrFromFile(String fileName) throws IOException {
        String line = null;
        try (FileReader fr = new FileReader(fileName);
             BufferedReader br = new BufferedReader(fr);) {
            line = br.readLine();
        }
        return line;
    }

    /**
     * The non-ZCP array of a data file, read by readRawStrFromFile. An empty or unreadable file
     * gives an empty array.
     */
    public static JSONArray readFromFile(String fileName) {
        try {
            String line = readRawStrFromFile(fileName);
            if (line != null && !line.isEmpty()) {
                // A malformed line makes the constructor throw and the empty array is returned.
                // This includes a ZCP file, whose first line is a single object rather than an
                // array.
                return new JSONArray(line);
            }
        } catch (Exception e) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Error while readFromFile {1} - Reason : {2}", new Object[]{FileHandler.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
        }
        return new JSONArray();
    }

    /**
     * A missing file is logged without a stack trace, and other failures, such as a non-empty
     * directory, also print one; both return FALSE.
     */
    public static Boolean delete(String fileName) {
        try {
            File file = new File(fileName);
            Files.delete(file.toPath());
            COMM_LOGG.log(Level.FINE, "Casb - {0} - The file {1} has been deleted", new Object[]{FileHandler.class.getSimpleName(), fileName});
            return Boolean.TRUE;
        } catch (NoSuchFileException e) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Error while deleting the file {1} - Reason : {2}",
                    new Object[]{FileHandler.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
        } catch (Exception e) {
            COMM_LOGG.log(Level.INFO, "Casb - {0} - Error while deleting the file {1} - Reason : {2}", new Object[]{FileHandler.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

}

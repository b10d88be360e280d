/*
 * Packs one log temp file into a zip under CasbPath.udsZipTemp and uploads it through
 * UdsHttpClient, tracking failures in the LOG_UPLOAD_FAIL counter. The log count and log time sent
 * as headers come from user-defined file attributes on the temp file. If those attributes are
 * missing, the count is rebuilt by counting JSON lines and the time falls back to the file's
 * creation time. sendProxyData is the public entry: it zips, sends, classifies the response, and
 * then removes the zip in its finally block.
 */
package com.calvodex.dsp.casb.conf.uds;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class UDSCommunicator {
    private static final Logger LOGGER = Logger.getLogger("ReportLogger");

    /**
     * Returns true only when the response code is below 400; any exception along the way gives
     * false. Only the zip is deleted afterwards, and the source file named by fileName stays on
     * disk.
     */
    public static boolean sendProxyData(CasbLogType logType, String fileName) {
        boolean status = false;
        try {
            Map<String, String> fileProperties = createZipFile(fileName);
            // The id joins the thread id, agent alias, current millis and zip name, e.g. 17 +
            // "agentA" + millis + "proxy_1.zip", so concurrent uploads from different threads get
            // distinct ids.
            String uploadId = Thread.currentThread().getId() + AgentProperty.conf().getAgentAlias() + System.currentTimeMillis() + fileProperties.get("file_name_zip");
            String zipFileName = fileProperties.get("file_name_zip");
            String uploadUrl = ZcpAgentProperty.getUdsUrl();
            UdsHttpClient agentClient = new UdsHttpClient(uploadUrl, uploadId, zipFileName);
            agentClient.addParam("file-name", zipFileName);
            agentClient.addParam("encapiKey", AgentProperty.conf().getDecryptedEncApiKey());
            agentClient.addParam("logtype", logType.logName());
            agentClient.addHeader("x-service", ZcpAgentProperty.getXService());
            agentClient.addHeader("x-streammode", ZcpAgentProperty.getXStreamMode());
            agentClient.addHeader("upload-id", uploadId);
            agentClient.addHeader("alias", AgentProperty.conf().getAgentAlias());
            // Both this header and Content-Length carry the size of the unzipped source file as
            // recorded by createZipFile, not the zip's size.
            agentClient.addHeader("raw-file-size", fileProperties.get("file_size"));
            agentClient.addHeader("no-of-logs", fileProperties.get("no_of_logs"));
            agentClient.addHeader("time-of-logs", fileProperties.get("time_of_logs"));
            agentClient.addHeader("Content-Type", "text/plain");
            agentClient.addHeader("Content-Length", fileProperties.get("file_size"));
            agentClient.addHeader("charset", "UTF-8");
            agentClient.addHeader("Accept", "*/*");
            agentClient.addHeader("Cache-Control", "no-cache");
            agentClient.addHeader("module", "CASB");
            agentClient.send();
            agentClient.formatAndGetHttpResponse();
            status = checkForError(agentClient, uploadId, false);
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            // Runs even when createZipFile threw, in which case the zip may not exist and
            // deleteZipFile only logs the failed delete.
            deleteZipFile(fileName);
        }
        return status;
    }

    /**
     * A 403 sets the counter to 10 instead of adding one. Any other code of 400 or more adds one,
     * and every code below 400 resets it and counts as success.
     */
    private static boolean checkForError(UdsHttpClient agentClient, String upload_id, Boolean defaultResult) {
        if (agentClient.httpResult.responseCode == 403) {
            LOGGER.log(Level.INFO, "UploadID =  {0} : Possibly Cloud service throttled UD request for Authorization", upload_id);
            CasbCounterUtil.resetTo(CasbCounterEnum.LOG_UPLOAD_FAIL, 10l);
            return false;
        } else if (agentClient.httpResult.responseCode >= 400) {
            CasbCounterUtil.count(CasbCounterEnum.LOG_UPLOAD_FAIL);
            return false;
        } else {
            CasbCounterUtil.reset(CasbCounterEnum.LOG_UPLOAD_FAIL);
            return true;
        }
    }

    /**
     * Each line must parse as a JSON object. The first line that does not parse throws, and the
     * attribute is then not written at all. An empty file stores "0".
     */
    private static void resetNoOfLogsParam(String tempFilePath) {
        try (BufferedReader br = new BufferedReader(new FileReader(tempFilePath))) {
            String line = br.readLine();
            int lineCount = 0;
            while (line != null) {
                new JSONObject(line);
                lineCount++;
                line = br.readLine();
            } // end of while
            Path path = new File(tempFilePath.toString()).toPath();
            // The count is stored as the bytes of its decimal text, the same form that
            // createZipFile later turns back into a String.
            Files.setAttribute(path, "user:no_of_logs", String.valueOf(lineCount).getBytes());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Casb - {0} - resetNoOfLogsParam - Error while re-populating user:no_of_logs = {1}, Exception Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, CasbCommonUtils.getExceptionLogMessage(ex)});
            LOGGER.log(Level.INFO, CasbCommonUtils.getExceptionLogMessage(ex));
        }
    }

    /**
     * With recurse true, a missing attribute on an existing file triggers one recount and one more
     * read with recurse false, so the method recurses at most one level.
     */
    private static Object getNoOfLogs(Path tempFilePath, boolean recurse) throws IOException {
        Object noOfLogs = null;
        try {
            noOfLogs = Files.getAttribute(tempFilePath, "user:no_of_logs");
        } catch (FileSystemException nsfe) {
            // A missing file cannot be repaired by recounting, so the exception goes straight to
            // the caller.
            if (!tempFilePath.toFile().exists()) {
                LOGGER.log(Level.SEVERE, "Casb - {0} - getNoOfLogs - Missing TempFile while trying to read user:no_of_logs params - {1}, Exception Reason = {3}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, recurse, CasbCommonUtils.getExceptionLogMessage(nsfe)});
                throw nsfe;
            }
            LOGGER.log(Level.SEVERE, "Casb - {0} - getNoOfLogs - Missing user:no_of_logs params in TempFile - {1}, Retry populating user:no_of_logs = {2}, Exception Reason = {3}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, recurse, CasbCommonUtils.getExceptionLogMessage(nsfe)});
            if (!recurse) {
                throw nsfe;
            }
            // If the recount failed, the attribute is still missing and the nested call rethrows
            // its FileSystemException.
            resetNoOfLogsParam(tempFilePath.toString());
            noOfLogs = getNoOfLogs(tempFilePath, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Casb - {0} - getNoOfLogs - Error while reading user:no_of_logs params from TempFile - {1}. Exception Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, CasbCommonUtils.getExceptionLogMessage(e)});
            throw e;
        }
        return noOfLogs;
    }

    /**
     * Nothing is opened for output until both attributes have been read, so a missing source file
     * fails before any zip is created.
     */
    private static Map<String, String> createZipFile(String fileName) throws Exception {
        Map<String, String> resTable = new Hashtable<String, String>();
        FileOutputStream fout = null;
        FileInputStream fin = null;
        BufferedInputStream bfin = null;
        ZipOutputStream zout = null;
        int bufferSize = 8 * 1024;
        try {
            File file = new File(fileName);
            Path path = file.toPath();
            Object noOfLogs = getNoOfLogs(path, true);
            // The attribute bytes are decoded with the platform default charset.
            String no_of_logs = new String((byte[]) noOfLogs);
            Object timeOfLogs = getTimeOfLogs(path);
            String time_of_logs = new String((byte[]) timeOfLogs);
            String file_name = file.getName();
            // This assumes a four-character extension: "proxy_1.log" becomes "proxy_1" and then
            // "proxy_1.zip". deleteZipFile repeats the same derivation, so both places must change
            // together.
            String file_name_noext = file_name.substring(0, file_name.length() - 4);
            String file_name_zip = file_name_noext + ".zip";
            byte[] data = new byte[bufferSize];
            fout = new FileOutputStream(CasbPath.udsZipTemp + File.separator + file_name_zip);
            zout = new ZipOutputStream(fout);
            fin = new FileInputStream(file);
            bfin = new BufferedInputStream(fin, bufferSize);
            // Use unprocessed file name
            ZipEntry ze = new ZipEntry(file_name);
            zout.putNextEntry(ze);
            int count;
            // The file is copied in 8 KB chunks, and count may be smaller than the buffer on the
            // last read.
            while ((count = bfin.read(data, 0, bufferSize)) != -1) {
                zout.write(data, 0, count);
            }
            resTable.put("file_name_zip", file_name_zip);
            resTable.put("file_name", file_name);
            // This is the uncompressed length, read after the copy.
            resTable.put("file_size", String.valueOf(file.length())); // bytes-count
            resTable.put("no_of_logs", no_of_logs);
            resTable.put("time_of_logs", time_of_logs);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Casb - {0} - createZipFile - Error while creating zip for uploading - TempFile name = {1} - Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
            throw e;
        } finally {
            // closeEntry runs before close so the entry is finished. Closing zout also closes
            // fout.
            if (zout != null) {
                zout.closeEntry();
                zout.close();
            }
            if (fin != null) {
                fin.close();
            }
            if (bfin != null) {
                bfin.close();
            }
        }
        return resTable;
    }

    /**
     * Both branches return a byte[], which lets createZipFile cast the result without checking its
     * type.
     */
    private static Object getTimeOfLogs(Path tempFilePath) throws IOException {
        Object timeOfLogs = null;
        try {
            timeOfLogs = Files.getAttribute(tempFilePath, "user:time_of_logs");
        } catch (Exception e) {
            // Unlike getNoOfLogs, this catches every exception, so an unsupported attribute view
            // on an existing file also falls back to the creation time.
            if (!tempFilePath.toFile().exists()) {
                LOGGER.log(Level.SEVERE, "Casb - {0} - getTimeOfLogs - Missing TempFile while trying to read user:time_of_logs params - {1}, Exception Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, CasbCommonUtils.getExceptionLogMessage(e)});
                throw e;
            }
            LOGGER.log(Level.SEVERE, "Casb - {0} - getTimeOfLogs - Missing user:time_of_logs params in TempFile - {1}, Returning file creation time, Exception Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), tempFilePath, CasbCommonUtils.getExceptionLogMessage(e)});
            // The creation time is given as epoch milliseconds and then turned into its decimal
            // text bytes, matching the form of the stored attribute.
            timeOfLogs = Files.readAttributes(tempFilePath, BasicFileAttributes.class).creationTime().to(TimeUnit.MILLISECONDS);
            timeOfLogs = String.valueOf(timeOfLogs).getBytes();
        }
        return timeOfLogs;
    }

    private static void deleteZipFile(String fileName) {
        String zipName = null;
        try {
            File file = new File(fileName);
            String file_name = file.getName();
            String file_name_noext = file_name.substring(0, file_name.length() - 4);
            zipName = CasbPath.udsZipTemp + File.separator + file_name_noext + ".zip";
            // This throws if the zip is absent, but the error is only logged, so the upload status
            // is not affected.
            Files.delete(Paths.get(zipName));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Casb - {0} - deleteZipFile - Error while deleting zip - TempFile name = {1} - Reason = {2}", new Object[]{UDSCommunicator.class.getSimpleName(), zipName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
        }
    }
}

/*
 * A worker thread that sends numbered temp files to the server one at a time and deletes each file
 * once it is sent. Every instance shares the TEMP_FILE_READER and TEMP_FILE_WRITER counters, and a
 * file number is claimed under a class-wide lock. After a claim, the worker waits until no writer
 * thread or rename holds that number, finds whether a RAW or an UPLOAD file has it, and sends the
 * file over UDS under ZCP or through the agent server otherwise. LOG_UPLOAD_FAIL throttles the
 * workers: as failures rise, fewer threads stay eligible, and at the retry limit they pause and
 * the count is lowered to 9.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.conf.uds.UDSCommunicator;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.wgdata.obj.FlowRequestToFile;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpDataToServerTask extends Thread {
    private static final Logger LOGGER = Logger
            .getLogger(DumpDataToServerTask.class.getSimpleName());
    /**
     * One lock for all instances, because the counters it guards are global.
     */
    private static final Object TEMP_FILE_LOCK = new Object();
    /**
     * Set by shutdown() and checked by every loop in this class.
     */
    private boolean shutdown = false;
    /**
     * Stays 0 when the thread is built from a name only; isEligible compares it with the failure
     * count.
     */
    private int threadNumber = 0;

    /**
     * Number of the file this worker has claimed, or null when it holds none; cleared after each
     * file.
     */
    private Long tempFileNumber = null;

    private Long getTempFileNumber() {
        return tempFileNumber;
    }

    /**
     * this(...) must come first, so the number is stored after the name constructor runs.
     */
    public DumpDataToServerTask(int threadNumber) {
        this(DumpDataToServerTask.class.getSimpleName() + "_" + threadNumber);
        this.threadNumber = threadNumber;

    }

    public DumpDataToServerTask(String threadName) {
        super(threadName);
    }

    /**
     * Returns null when the reader counter has caught up with the writer counter, meaning no file
     * is pending. Otherwise the reader value becomes this worker's number. The comparison and the
     * count call on the reader counter both run inside TEMP_FILE_LOCK, so another worker cannot
     * read the same reader value between them.
     */
    private Long setFileReaderNumber() {
        tempFileNumber = null;

        synchronized (TEMP_FILE_LOCK) {
            long readerCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_READER);
            final long writerCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_WRITER);
            if (readerCount < writerCount) {
                tempFileNumber = readerCount;
                readerCount = CasbCounterUtil.count(CasbCounterEnum.TEMP_FILE_READER);
            }
        }
        return tempFileNumber;
    }

    /**
     * Polls once a second while either writer thread or a rename still holds the claimed number,
     * so the file is read only when it is complete. An interrupt only cuts one sleep short.
     */
    private void waitForTempWriter() {
        FlowRequestToFile rawSessionToFile = FlowRequestManager.getRawFlowRequestCollector().flowRequestToFile();
        FlowRequestToFile uploadSessionToFile = FlowRequestManager.getUploadFlowRequestCollector().flowRequestToFile();
        while (rawSessionToFile.isWriting(getTempFileNumber()) || uploadSessionToFile.isWriting(getTempFileNumber()) || FlowRequestToFile.isRenaming(getTempFileNumber())) {
            LOGGER.log(Level.INFO, "{0} - waitForTempWriter -  Waiting for tempFile number to be released : FileNumber = {1}",
                    new Object[]{DumpDataToServerTask.class.getSimpleName(), getTempFileNumber()});
            waitFor(1_000L);
        }
    }

    /**
     * The name is tmpDir + type prefix + number + tmpFileFormat, and RAW is tried before UPLOAD.
     * When neither exists, null is returned; the claimed number is not put back, so that file
     * number is skipped.
     */
    private String getTempFileName() {
        String fileSuffix = tempFileNumber + CasbPath.tmpFileFormat;
        String rawDataFileStr = String.join("", CasbPath.tmpDir, CasbLogType.RAW.tempPrefix(), fileSuffix);
        File rawDataFile = new File(rawDataFileStr);
        if (rawDataFile.exists()) {
            return rawDataFileStr;
        }
        String uploadDataFileStr = String.join("", CasbPath.tmpDir, CasbLogType.UPLOAD.tempPrefix(), fileSuffix);
        File uploadDataFile = new File(uploadDataFileStr);
        if (uploadDataFile.exists()) {
            return uploadDataFileStr;
        }

        LOGGER.log(Level.WARNING, "{0} - getFileName - missing file in audit data temp location - {1}{3} (or) {2}{3}",
                new Object[]{DumpDataToServerTask.class.getSimpleName(), CasbLogType.RAW.tempPrefix(), CasbLogType.UPLOAD.tempPrefix(), tempFileNumber});
        return null;
    }

    /**
     * Loop guard for processTempFile: not shut down, eligible by thread number, files pending, and
     * fewer than 10 recorded upload failures.
     */
    private boolean isEligibleProcessTempFile() {
        boolean status = !shutdown;
        status = status && isEligible();
        status = status && CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_READER) < CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_WRITER);
        status = status && CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL) < 10;
        return status;
    }

    /**
     * Each pass claims one number; the loop returns when nothing can be claimed or the file is
     * missing. On success the file is deleted and audit is marked as started, which
     * TempFileMonitor checks. The finally clears the claim even when an exception leaves the loop,
     * so a stale number is never reused.
     */
    private void processTempFile() {
        while (!shutdown && isEligibleProcessTempFile()) {
            try {
                setFileReaderNumber();
                if (getTempFileNumber() == null) {
                    return;
                }
                waitForTempWriter();
                final String fileName = getTempFileName();
                if (fileName == null) {
                    return;
                }
                final boolean status = transmitData(fileName, true);
                if (status) {
                    FileHandler.delete(fileName);
                    if (!AgentProperty.conf().isAuditStarted()) {
                        AgentProperty.conf().setIsAuditStarted(Boolean.TRUE);
                    }
                }
            } finally {
                tempFileNumber = null;
            }
        }
    }

    /**
     * Example: with 2 failures, threads numbered 3 and up are eligible and threads 1 and 2 wait.
     * The thread whose number equals dataDispatcherThreadPool() stays eligible at any count.
     */
    private boolean isEligible() {

        boolean eligible = threadNumber > CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL);
        eligible = eligible || threadNumber == CasbConstant.dataDispatcherThreadPool();
        return eligible;
    }

    /**
     * First waits in 10 s steps until this thread is eligible. Then, while failures are at or
     * above DATA_DISPATCHER_FAILURE_RETRY_COUNT, it sleeps 30 s and resets the count to 9; this
     * ends the loop only when the limit is above 9. The final 2 s pause paces each round of the
     * run loop.
     */
    private void waitOnFailStats() {
        while (!shutdown && !isEligible()) {
            waitFor(10_000L);
        }
        while (!shutdown && CasbConstant.DATA_DISPATCHER_FAILURE_RETRY_COUNT <= CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL)) {
            waitFor(30_000L);
            if (CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL) >= CasbConstant.DATA_DISPATCHER_FAILURE_RETRY_COUNT) {
                CasbCounterUtil.resetTo(CasbCounterEnum.LOG_UPLOAD_FAIL, 9L);
            }
        }
        if (!shutdown && CasbCounterUtil.getValue(CasbCounterEnum.LOG_UPLOAD_FAIL) < CasbConstant.DATA_DISPATCHER_FAILURE_RETRY_COUNT) {
            waitFor(2_000L);
        }
    }

    /**
     * Each round applies the failure wait and refreshes ZCP agent requirements when needed. It
     * processes files only when ZCP is off or the agent requirement status is true. An exception
     * is logged and the loop continues.
     */
    @Override
    public void run() {
        while (!shutdown) {

            try {
                waitOnFailStats();
                if (!shutdown && AgentProperty.conf().isZcp() && ZcpAgentProperty.needUpdate()) {
                    AgentServerCommunicator.getZcpAgentRequirements();
                }
                if (!shutdown && (!AgentProperty.conf().isZcp() || ZcpAgentProperty.getAgentReqStatus())) {
                    processTempFile();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                        "casb - {0} - Error while transmitting data to CP Server - Reason : {1}",
                        new Object[]{DumpDataToServerTask.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
                e.printStackTrace();
            }
        }
    }

    /**
     * The InterruptedException is swallowed, so shutdown()'s interrupt only ends the sleep early
     * and the callers' loops then see the flag.
     */
    private void waitFor(long millis) {
        try {
            DumpDataToServerTask.this.sleep(millis);
        } catch (InterruptedException e) {
            //No Op
        }
    }

    /**
     * The flag is set before the interrupt so a worker woken from sleep stops.
     */
    public void shutdown() {
        shutdown = true;
        interrupt();
    }

    /**
     * Every file is first sent as RAW. Without ZCP, a file with the UPLOAD prefix is sent again as
     * UPLOAD, but only after the RAW send succeeds, and the result is that second send's status.
     * Under ZCP a file is sent once as RAW whatever its prefix.
     */
    private Boolean transmitData(String fileName, boolean dumpToErr) {
        boolean status = false;
        status = transmitData(CasbLogType.RAW, fileName, dumpToErr);
        if (status && !AgentProperty.conf().isZcp()) {
            {
                File file = new File(fileName);
                String file_name = file.getName();
                if (file_name.startsWith(CasbLogType.UPLOAD.tempPrefix())) {
                    status = transmitData(CasbLogType.UPLOAD, fileName, dumpToErr);
                }
            }
        }

        return status;
    }

    /**
     * A failed send with dumpToErr moves the file by moveToTrailingEnd. If an exception is thrown,
     * the failure is logged, the file is moved the same way, and false is returned.
     */
    private Boolean transmitData(CasbLogType logType, String fileName, boolean dumpToErr) {
        Boolean status = false;
        try {
            // The two branches differ only in the communicator used to send the file.
            if (AgentProperty.conf().isZcp()) {
                status = UDSCommunicator.sendProxyData(logType, fileName);
                if (!status && dumpToErr) {
                    FlowRequestToFile.moveToTrailingEnd(fileName);
                }
            } else {
                status = AgentServerCommunicator.sendProxyData(logType, fileName);
                if (!status && dumpToErr) {
                    FlowRequestToFile.moveToTrailingEnd(fileName);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "casb - {0} - Error while transmitting data to CP Server - File Name : {1} - Reason : {2}",
                    new Object[]{DumpDataToServerTask.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
            if (dumpToErr) {
                try {
                    FlowRequestToFile.moveToTrailingEnd(fileName);
                } catch (IOException moveError) {
                    LOGGER.log(Level.WARNING, "casb - {0} - Error while moving File Name : {1} - Reason : {2}",
                            new Object[]{DumpDataToServerTask.class.getSimpleName(), fileName, CasbCommonUtils.getExceptionLogMessage(moveError)});
                }
            }
        }
        return status;
    }

}

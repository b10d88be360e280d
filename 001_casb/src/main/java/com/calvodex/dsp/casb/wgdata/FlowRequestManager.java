/*
 * Routes each captured flow request to one of the per-log-type collectors, and starts or stops
 * each collector's file-writing thread. A static block builds one FlowRequestCollector per
 * CasbLogType when the class loads, so a lookup for any listed type finds a collector. notify
 * sends file uploads and named downloads to the UPLOAD collector and sends everything else to RAW
 * unless audit is skipped. Starting first scans the temp directory to seed the reader and writer
 * file counters, then brings up each type's writer thread; stopping flags and interrupts those
 * threads.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.gateway.db.FlowRequest;
import com.calvodex.dsp.casb.wgdata.obj.FlowRequestCollector;
import com.calvodex.dsp.casb.wgdata.obj.FlowRequestToFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlowRequestManager {

    private static final Logger LOGGER = Logger.getLogger(FlowRequestManager.class.getSimpleName());
    /**
     * Filled once in the static block and only read afterwards through getFlowRequestCollector.
     */
    private static final Map<CasbLogType, FlowRequestCollector> FLOWREQUEST_COLLECTORS = new HashMap<>();

    static {
        for (CasbLogType casbLogType : CasbLogType.values()) {
            FLOWREQUEST_COLLECTORS.put(casbLogType, new FlowRequestCollector(casbLogType));
        }
    }

    public static FlowRequestCollector getFlowRequestCollector(CasbLogType casbLogType) {
        return FLOWREQUEST_COLLECTORS.get(casbLogType);
    }

    public static FlowRequestCollector getRawFlowRequestCollector() {
        return getFlowRequestCollector(CasbLogType.RAW);
    }

    public static FlowRequestCollector getUploadFlowRequestCollector() {
        return getFlowRequestCollector(CasbLogType.UPLOAD);
    }

    /**
     * Exceptions from a collector are printed and swallowed, so a failed capture never reaches the
     * caller. Uploads are tested before downloads, and skipAudit only suppresses the RAW branch:
     * uploads and valid downloads still reach UPLOAD when audit is skipped.
     */
    public static void notify(FlowRequest request) {
        try {
            if (request.isFileUpload()) {
                getUploadFlowRequestCollector().notify(request);
            } else if (request.getIsFileDownload() && isValidDownload(request)) {
                getUploadFlowRequestCollector().notify(request);
            } else if (!CasbConstant.skipAudit()) {
                getRawFlowRequestCollector().notify(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A download counts only when its file details carry a name that is neither null nor "-".
     */
    private static boolean isValidDownload(FlowRequest request) {
        if (request.uploadedFileDetails().getFileName() == null) {
            return false;
        }
        if (request.uploadedFileDetails().getFileName().equals("-")) {
            return false;
        }
        return true;
    }

    /**
     * The collector's thread is reused unless it is absent or TERMINATED, in which case
     * initFlowRequestToFile makes a new one. shutDown is cleared before starting so the loop does
     * not exit at once. start is called only in state NEW because a Thread can be started once, so
     * a thread that is already running just has its flag cleared.
     */
    private static synchronized void startFlowRequestFileDumper(CasbLogType casbLogType) {
        FlowRequestCollector flowRequestManager = getFlowRequestCollector(casbLogType);
        FlowRequestToFile flowRequestToFile = flowRequestManager.flowRequestToFile();
        if (flowRequestToFile == null || flowRequestToFile.getState().equals(Thread.State.TERMINATED)) {
            flowRequestManager.initFlowRequestToFile();
            flowRequestToFile = flowRequestManager.flowRequestToFile();
        }
        flowRequestManager.flowRequestToFile().shutDown = false;
        if (flowRequestManager.flowRequestToFile().getState().equals(Thread.State.NEW)) {
            flowRequestManager.flowRequestToFile().start();
        }
    }

    /**
     * The flag is set before the interrupt so a sleeping or waiting writer wakes and sees it. The
     * thread object stays in the collector; the next start replaces it once it has terminated.
     */
    private static synchronized void stopFlowRequestFileDumper(CasbLogType casbLogType) {
        FlowRequestCollector flowRequestManager = getFlowRequestCollector(casbLogType);
        FlowRequestToFile flowRequestToFile = flowRequestManager.flowRequestToFile();
        if (flowRequestToFile != null) {
            flowRequestToFile.shutDown = true;
            flowRequestToFile.interrupt();
        }
    }

    /**
     * Each temp file name carries its number between the last '_' and the last '.', and a name
     * whose number part is not numeric throws here. Example: RAW or UPLOAD files numbered 5, 7 and
     * 9 give reader 5 and writer 10, so reading resumes at the oldest leftover and writing at the
     * next free number. With no matching files, min becomes 1 and max stays 0, so both counters
     * start at 1.
     */
    private static void fetchFileCouter(File[] fileList) {
        Long max = 0L, min = 0L;
        for (int i = 0; i < fileList.length; i++) {
            String currFile = fileList[i].getName();
            if (currFile.startsWith(CasbLogType.RAW.tempPrefix()) || currFile.startsWith(CasbLogType.UPLOAD.tempPrefix())) {
                String baseName = currFile.substring(currFile.lastIndexOf('_') + 1, currFile.lastIndexOf('.'));
                Long currVal = Long.parseLong(baseName);
                if (currVal >= max || max == 0) {
                    max = currVal;
                }
                if (min >= currVal || min == 0) {
                    min = currVal;
                }
            }
        }
        min = (min == 0) ? 1L : min;
        CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, min);
        CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, (max + 1L));
    }

    /**
     * A missing directory is created and both counters start at 1; reader equal to writer means
     * nothing is pending.
     */
    private static void initFileState() {
        File directory = new File(CasbPath.tmpDir);
        if (directory.exists()) {
            File[] fileList = directory.listFiles();
            fetchFileCouter(fileList);
        } else {
            LOGGER.log(Level.INFO, "Folder Not Exists :: {0}", CasbPath.tmpDir);
            directory.mkdirs();
            CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, 1L);
            CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, 1L);
            LOGGER.log(Level.INFO, "Folder Created :: {0}", CasbPath.tmpDir);
        }
    }

    /**
     * The counters are seeded before any writer starts, so new files do not reuse the numbers of
     * leftover files.
     */
    public static synchronized void startFlowRequestFileDumper() {
        initFileState();
        for (CasbLogType casbLogType : CasbLogType.values()) {
            startFlowRequestFileDumper(casbLogType);
        }
    }

    public static synchronized void stopFlowRequestFileDumper() {
        for (CasbLogType casbLogType : CasbLogType.values()) {
            stopFlowRequestFileDumper(casbLogType);
        }
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private FlowRequestManager() {

    }

}

/*
 * Sends each captured FlowRequest to one of the per-log-type collectors and manages the
 * file-dumping threads those collectors own. notify sends downloads that pass a filter, and
 * long-term uploads, to the UPLOAD collector. Everything else goes to RAW unless auditing is
 * skipped. Before any dumper thread starts, the read and write counters for the temp files are
 * restored from the temp files already on disk, so numbering continues where it stopped.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlowRequestManager
{
    private static final Logger LOGGER = Logger.getLogger(FlowRequestManager.class.getSimpleName());

    /**
     * This map is filled only in the static block, with one collector per CasbLogType, so a lookup
     * by any enum value finds a collector.
     */
    private static final Map<CasbLogType, FlowRequestCollector> FLOWREQUEST_COLLECTORS = new HashMap<>();
    /**
     * These entries are matched as substrings of the host, so an entry such as "mozilla" excludes
     * any host that contains it.
     */
    private static final HashSet<String> DOWNLOAD_EXCLUDE_DOMAINS = new HashSet<>(Arrays.asList("assets.msn.com", "www.bing.com", "update.microsoft.com",
    		"www.msftconnecttest.com", "mozilla", "oneclient.sfx.ms", "windows.msn.com", "ciscobinary.openh264.org", "edge.microsoft.com", "trendmicro", "edgedl.me.gvt1.com", "sf.symcd.com", "windowsupdate", "ocsp.verisign.com", "clients2.google.com"));
    private static final HashSet<String> DOWNLOAD_EXCLUDE_URI = new HashSet<>(Arrays.asList("chrome_component"));

    static
    {
        for (CasbLogType casbLogType : CasbLogType.values())
        {
            FLOWREQUEST_COLLECTORS.put(casbLogType, new FlowRequestCollector(casbLogType));
        }
    }

    public static FlowRequestCollector getFlowRequestCollector(CasbLogType casbLogType)
    {
        return FLOWREQUEST_COLLECTORS.get(casbLogType);
    }

    public static FlowRequestCollector getRawFlowRequestCollector()
    {
        return getFlowRequestCollector(CasbLogType.RAW);
    }

    public static FlowRequestCollector getUploadFlowRequestCollector()
    {
        return getFlowRequestCollector(CasbLogType.UPLOAD);
    }

    /**
     * A download that fails isValidDownload goes to the RAW path and is not checked as an upload.
     * Any exception is printed, and that request is not passed to either collector.
     */
    public static void notify(FlowRequest request)
    {
        boolean isLongTermAudit = false;
        try
        {
            if (request.getIsFileDownload())
            {
                if (isValidDownload(request))
                {
                    isLongTermAudit = true;
                }
            }
            else if (request.isLongTermData())
            {
                if (isValidUpload(request))
                {
                    isLongTermAudit = true;
                }
            }

            if (isLongTermAudit)
            {
                getUploadFlowRequestCollector().notify(request);
            }
            else if (!CasbConstant.skipAudit())
            {
                getRawFlowRequestCollector().notify(request);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Only a file name equal to "blob" is rejected. Missing details or a missing name count as a
     * valid upload.
     */
    private static boolean isValidUpload(FlowRequest request)
    {
        if (request.uploadedFileDetails() != null && request.uploadedFileDetails().getFileName() != null)
        {
            if (request.uploadedFileDetails().getFileName().equals("blob"))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidDownload(FlowRequest request)
    {
        // A host or URI on the exclude lists drops the download only when neither the
        // Sec-Fetch-Dest header nor the referer header is present. For example, an
        // edge.microsoft.com download that carries a referer passes this check.
        if ((DOWNLOAD_EXCLUDE_DOMAINS.stream().anyMatch(request.get("ws_host").toString()::contains) || DOWNLOAD_EXCLUDE_URI.stream().anyMatch(request.get("request_uri").toString()::contains)) && request.get("request_headers_Sec-Fetch-Dest") == null && request.get("request_headers_referer") == null)
        {
            return false;
        }

        if (request.uploadedFileDetails().getFileName() == null)
        {
            return false;
        }
        // The name "-" is treated the same as having no file name.
        if (request.uploadedFileDetails().getFileName().equals("-"))
        {
            return false;
        }

        return true;
    }

    /**
     * The collector's existing thread is reused unless there is none or it has terminated, in
     * which case the collector builds a new one.
     */
    private static synchronized void startFlowRequestFileDumper(CasbLogType casbLogType)
    {
        FlowRequestCollector flowRequestManager = getFlowRequestCollector(casbLogType);
        FlowRequestToFile flowRequestToFile = flowRequestManager.flowRequestToFile();
        if (flowRequestToFile == null || flowRequestToFile.getState().equals(Thread.State.TERMINATED))
        {
            flowRequestManager.initFlowRequestToFile();
            flowRequestToFile = flowRequestManager.flowRequestToFile();
        }
        // This clears the flag set by the stop method. The thread is started only in the NEW
        // state, because calling start on a thread that has already started throws
        // IllegalThreadStateException.
        flowRequestManager.flowRequestToFile().shutDown = false;
        if (flowRequestManager.flowRequestToFile().getState().equals(Thread.State.NEW))
        {
            flowRequestManager.flowRequestToFile().start();
        }
    }

    private static synchronized void stopFlowRequestFileDumper(CasbLogType casbLogType)
    {
        FlowRequestCollector flowRequestManager = getFlowRequestCollector(casbLogType);
        FlowRequestToFile flowRequestToFile = flowRequestManager.flowRequestToFile();
        if (flowRequestToFile != null)
        {
            // The flag is set before the interrupt so that a thread woken from a blocking wait
            // sees it. This method does not wait for the thread to finish.
            flowRequestToFile.shutDown = true;
            flowRequestToFile.interrupt();
        }
    }

    /**
     * The number between the last '_' and the last '.' of each RAW or UPLOAD temp file name is
     * parsed, and 0 marks min and max as unset. Example: files numbered 3 and 7 set the reader to
     * 3 and the writer to 8. If that part of a name is not a number, parseLong throws.
     */
    private static void fetchFileCouter(File[] fileList)
    {
        Long max = 0L;
        Long min = 0L;
        for (int i = 0; i < fileList.length; i++)
        {
            String currFile = fileList[i].getName();
            if (currFile.startsWith(CasbLogType.RAW.tempPrefix()) || currFile.startsWith(CasbLogType.UPLOAD.tempPrefix()))
            {
                String baseName = currFile.substring(currFile.lastIndexOf('_') + 1, currFile.lastIndexOf('.'));
                Long currVal = Long.parseLong(baseName);
                if (currVal >= max || max == 0)
                {
                    max = currVal;
                }
                if (min >= currVal || min == 0)
                {
                    min = currVal;
                }
            }
        }
        // min is still 0 only when no matching file was found. In that case the reader starts at
        // 1, and the writer starts at 1 because max is also 0.
        min = min == 0 ? 1 : min;
        CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, min);
        CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, max + 1);
    }

    private static void initFileState()
    {
        // If the directory is missing, it is created and both counters start at 1.
        File directory = new File(CasbPath.tmpDir);
        if (directory.exists())
        {
            File[] fileList = directory.listFiles();
            fetchFileCouter(fileList);
        }
        else
        {
            LOGGER.log(Level.INFO, "Folder Not Exists :: {0}", CasbPath.tmpDir);
            directory.mkdirs();
            CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, 1L);
            CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, 1L);
            LOGGER.log(Level.INFO, "Folder Created :: {0}", CasbPath.tmpDir);
        }

    }

    public static synchronized void startFlowRequestFileDumper()
    {
        // The counters are set before any dumper thread starts, so no thread runs with counters
        // that have not been restored.
        initFileState();
        for (CasbLogType casbLogType : CasbLogType.values())
        {
            startFlowRequestFileDumper(casbLogType);
        }
    }

    public static synchronized void stopFlowRequestFileDumper()
    {
        for (CasbLogType casbLogType : CasbLogType.values())
        {
            stopFlowRequestFileDumper(casbLogType);
        }
    }

    /**
     * The constructor is private because all state and behaviour are static.
     */
    private FlowRequestManager()
    {

    }

}

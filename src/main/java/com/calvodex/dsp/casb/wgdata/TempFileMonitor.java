/*
 * A singleton thread that, every 30 minutes, checks whether the temp pipeline has been idle and,
 * if so, has the RAW writer produce a dummy temp file. It compares the current reader and writer
 * counters with the values saved at the previous check. A dummy file is written only when audit
 * has started, the reader counter equals the writer counter, and neither counter has changed since
 * the last check.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TempFileMonitor extends Thread {

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {

        public static final TempFileMonitor INSTANCE = new TempFileMonitor();
    }

    public static TempFileMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Thread.start works once; a second call throws IllegalThreadStateException.
     */
    public static void startThread() {
        getInstance().start();
    }

    private static final Logger LOGGER = Logger.getLogger(TempFileMonitor.class.getSimpleName());
    private static final Long WAIT_TIME_30_MIN = (30 * 60 * 1000L);

    /**
     * Remain -1 until run seeds them from the counters.
     */
    private static long oldReaderCount = -1;
    private static long oldWriterCount = -1;

    private boolean shutdown = false;

    private TempFileMonitor() {
        super(TempFileMonitor.class.getSimpleName());
    }

    /**
     * Example: both counters at 12 now and at the last check writes a dummy file. If the writer
     * was 11 at the last check and the reader stayed 12, no branch runs and nothing is logged. The
     * saved values are updated on every pass.
     */
    @Override
    public void run() {
        oldReaderCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_READER);
        oldWriterCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_WRITER);
        while (!shutdown) {
            try {
                Thread.sleep(WAIT_TIME_30_MIN);
            } catch (InterruptedException e) {
                //No Op
            }
            if (!shutdown) {
                long currentReaderCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_READER);
                long currentWriterCount = CasbCounterUtil.getValue(CasbCounterEnum.TEMP_FILE_WRITER);

                if (!AgentProperty.conf().isAuditStarted()) {
                    LOGGER.log(Level.INFO, "No data received to Gateway since configured . Skipping dummy temp");
                } else if (currentReaderCount != currentWriterCount) {
                    LOGGER.log(Level.INFO, "File already exists in temp. Skipping dummy temp");
                } else if (currentReaderCount != oldReaderCount) {
                    LOGGER.log(Level.INFO, "File Sent successfully within past 30 Mins . Skipping dummy temp");
                } else if (currentWriterCount == oldWriterCount) {
                    LOGGER.log(Level.INFO, "No data for more than 30 Mins. Writing dummy temp");
                    FlowRequestManager.getRawFlowRequestCollector().flowRequestToFile().dummyTemp();
                }
                oldReaderCount = currentReaderCount;
                oldWriterCount = currentWriterCount;
            }
        }

    }
    /**
     * The interrupt ends the 30-minute sleep early so the loop sees the flag.
     */
    public void shutDownThread(){
        shutdown = true;
        interrupt();
    }
}

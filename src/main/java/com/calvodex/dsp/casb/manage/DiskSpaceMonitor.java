/*
 * Checks the free space on the drive holding the server home against a configured byte threshold.
 * It switches data auditing off or on to match and reports the low or available status to the
 * server. monitorDiskSpace does the check and can be called directly; run wraps it and logs any
 * exception instead of throwing it. toString describes the task with the current threshold.
 */
package com.calvodex.dsp.casb.manage;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSpaceMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DiskSpaceMonitor.class.getName());

    public static void monitorDiskSpace() {
        // Keeps the part of serverHome before the first backslash and adds the separator. For
        // example, C:\agent\home gives C: plus the separator. A path without backslashes is kept
        // whole, with a separator appended.
        String drivePath = CasbPath.serverHome.split("\\\\")[0] + File.separator;
        File driveDir = new File(drivePath);
        // getFreeSpace returns 0 when the path does not name a partition, which is below any
        // positive threshold and so pauses auditing.
        Long freeSpace = driveDir.getFreeSpace();
        long minDiskSpaceForAuditing = AgentProperty.conf().minDiskSpaceForAuditingInBytes();
        // The test is strictly less than, so free space equal to the threshold counts as enough;
        // with a threshold of 1000 and 1000 bytes free, auditing resumes.
        if (freeSpace < minDiskSpaceForAuditing) {
            LOGGER.log(Level.INFO, "Data Audit paused - Drive - {0} : Free disk space - {1} Bytes : Disk space threshold - {2} Bytes", new Object[]{drivePath, String.valueOf(freeSpace), String.valueOf(minDiskSpaceForAuditing)});
            CasbConstant.skipAudit(true);
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.DISK_SPACE_LOW, "DISK_SPACE_LOW_STATUS");
        } else {
            // The available status and skipAudit(false) are sent on every check at or above the
            // threshold, not only when coming back from a low state.
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.DISK_SPACE_AVAILABLE, "DISK_SPACE_LOW_STATUS");
            LOGGER.log(Level.INFO, "Data Audit resumed - Drive - {0} : Free disk space - {1} Bytes : Disk space threshold - {2} Bytes", new Object[]{drivePath, String.valueOf(freeSpace), String.valueOf(minDiskSpaceForAuditing)});
            CasbConstant.skipAudit(false);
        }
    }

    @Override
    public void run() {
        // Exceptions from the check are logged here instead of escaping run.
        try {
            LOGGER.log(Level.INFO, "{0} - Disk Space Monitor - started", DiskSpaceMonitor.class.getSimpleName());
            monitorDiskSpace();
            LOGGER.log(Level.INFO, "{0} - Disk Space Monitor - completed", DiskSpaceMonitor.class.getSimpleName());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0} - Disk Space Monitor - Error while monitoring - Reason : {1}", new Object[]{DiskSpaceMonitor.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(DiskSpaceMonitor.class.getSimpleName());
        builder.append(" : ");
        builder.append("Disk space threshold - ");
        builder.append(String.valueOf(AgentProperty.conf().minDiskSpaceForAuditingInBytes())).append(" Bytes");
        return builder.toString();
    }
}

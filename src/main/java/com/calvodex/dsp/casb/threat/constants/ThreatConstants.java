/*
 * Gives the threat feed code its property key, text charset and field delimiter, and builds the
 * storage paths it works with. Temp directories are kept apart per calling thread, and backup
 * paths carry the current time.
 */
package com.calvodex.dsp.casb.threat.constants;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ThreatConstants
{
    public static final String PROP_THREAT_FEEDS_HOST_URL             = "threat.host.url";
    public static final Charset INTERMEDIATE_CHARSET                  = StandardCharsets.UTF_8;

    public static final String INTERMEDIATE_FIELDS_DELIMITER         = "\t";

    public static File getThreatFeedsTempDirectory()
    {
        // The thread ID suffix gives each thread its own directory; mkdirs creates missing parents
        // and leaves an existing directory as it is.
        File tempDirectory = new File(CasbPath.threatFeedsTempPath+"_"+Thread.currentThread().getId());
        tempDirectory.mkdirs();
        return tempDirectory;
    }

    public static String getThreatStorePath()
    {
        return CasbPath.threatStorePath;
    }

    public static synchronized String getThreatStoreBackupFilePath()
    {
        // Yields the store path plus "_backup_" and the current milliseconds.
        return getThreatStorePath() + "_backup_" + System.currentTimeMillis();
    }
}

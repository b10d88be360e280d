/*
 * Decides whether a host falls under a banned domain by matching the host, then each parent
 * domain, in a read-only MapDB hash set opened from CasbPath.mapdb_appbanned. The DB handle, set
 * and flag are static; isBanned answers false before loadFile succeeds and after unloadFile.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class AppBannedManager
{
    private static DB fileDB = null;
    private static HTreeMap.KeySet<String> domainsSet = null;
    private static volatile boolean isLoaded = false;
    private static final Logger LOGGER = Logger.getLogger(AppBannedManager.class.getName());
    
    public static void loadFile()
    {
        // Closing the previous store first lets a reload replace it without leaving the old file
        // open.
        if(fileDB != null)
        {
            AppBannedManager.unloadFile();
        }
        try
        {
            String fileName = CasbPath.mapdb_appbanned;
            fileDB = DBMaker.fileDB(fileName).readOnly().make();
            domainsSet = (HTreeMap.KeySet) fileDB.hashSet("domainsSet").createOrOpen();
            isLoaded = true;
            LOGGER.info("CASBAPPBANNEDSERVICES LOADED");
        }
        catch(Exception e)
        {
            LOGGER.info("CASBAPPBANNEDSERVICES LOAD FAILED");
            try
            {
                // A failed open sends abUpdateTime with value 0 to SyncManager.saveNreload; errors
                // there are printed and do not stop the original exception being printed.
                SyncManager.saveNreload(new String[]
                {
                    "abUpdateTime"
                }, new Object[]
                {
                    0
                });
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }
    
    public static void unloadFile()
    {
        isLoaded = false;
        LOGGER.info("CASBAPPBANNEDSERVICES UNLOADED");
        if(fileDB != null)
        {
            fileDB.close();
        }
        fileDB = null;
    }
    
    public static Boolean isBanned(String host)
    {
        try
        {
            if(!isLoaded || domainsSet == null)
            {
                return false;
            }
            if(domainsSet.contains(host))
            {
                return true;
            }
            String tempHost = removeFirstPart(host);
            // Each pass drops the leftmost label: a.b.example.org tries b.example.org, then
            // example.org, and stops before org since it has no dot.
            while(tempHost.indexOf(".") > -1)
            {
                if(domainsSet.contains(tempHost))
                {
                    return true;
                }
                tempHost = removeFirstPart(tempHost);
            }
        }
        catch(Exception e)
        {
            LOGGER.info("CASBAPPBANNEDSERVICES " + e.getMessage());
        }
        return false;
    }
    
    public static String removeFirstPart(String host)
    {
        // Without a dot indexOf is -1, so the full string comes back and isBanned skips the loop.
        return host.substring(host.indexOf(".") + 1);
    }
}

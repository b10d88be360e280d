/*
 * Answers whether a host falls under an authorized domain by checking the host and each parent
 * domain against a read-only MapDB hash set loaded from CasbPath.mapdb_appauthorized. All state is
 * static, and isAuthorized returns false until loadFile succeeds and again after unloadFile.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class AppAuthorizedManager
{
    private static DB fileDB = null;
    private static HTreeMap.KeySet<String> domainsSet = null;
    private static volatile boolean isLoaded = false;
    private static final Logger LOGGER = Logger.getLogger(AppAuthorizedManager.class.getName());
    
    public static void loadFile()
    {
        if(fileDB != null)
        {
            AppAuthorizedManager.unloadFile();
        }
        try
        {
            String fileName = CasbPath.mapdb_appauthorized;
            fileDB = DBMaker.fileDB(fileName).readOnly().make();
            domainsSet = (HTreeMap.KeySet) fileDB.hashSet("domainsSet").createOrOpen();
            // Set last, after the set is obtained, so this volatile write publishes domainsSet to
            // lookups on other threads.
            isLoaded = true;
            LOGGER.info("CASBAPPAUTHORIZEDSERVICES LOADED");
        }
        catch(Exception e)
        {
            LOGGER.info("CASBAPPAUTHORIZEDSERVICES LOAD FAILED");
            try
            {
                // On failure aaUpdateTime is passed as 0 to SyncManager.saveNreload; an error from
                // that call is printed without hiding the original one.
                SyncManager.saveNreload(new String[]
                {
                    "aaUpdateTime"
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
        // Cleared before closing so lookups stop reading the store; domainsSet is not reset but
        // goes unused while the flag is false.
        isLoaded = false;
        LOGGER.info("CASBAPPAUTHORIZEDSERVICES UNLOADED");
        if(fileDB != null)
        {
            fileDB.close();
        }
        fileDB = null;
    }
    
    public static Boolean isAuthorized(String host)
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
            // For mail.eu.example.com this checks eu.example.com, then example.com; the loop stops
            // once no dot remains, so a lone label like com is never checked.
            String tempHost = removeFirstPart(host);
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
            LOGGER.info("CASBAPPAUTHORIZEDSERVICES " + e.getMessage());
        }
        return false;
    }
    
    public static String removeFirstPart(String host)
    {
        return host.substring(host.indexOf(".") + 1);
    }
}

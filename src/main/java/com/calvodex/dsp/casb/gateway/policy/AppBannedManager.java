/*
 * Same load, unload and lookup cycle as the authorized-services manager, here for the
 * banned-services file at CasbPath.mapdb_appbanned. isBanned reports whether a host or any of its
 * parent domains is in that file's domainsSet.
 */
package com.calvodex.dsp.casb.gateway.policy;

import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class AppBannedManager {
    private static DB fileDB = null;
    private static HTreeMap.KeySet<String> domainsSet = null; 
    private static volatile boolean isLoaded = false;
    private static final Logger LOGGER = Logger.getLogger(AppBannedManager.class.getName());
    
    /**
     * Reloading closes the current DB first. On failure the DB is closed, abUpdateTime is saved as
     * 0, and the exception is rethrown when throwErr is true. Otherwise it is printed and sync is
     * restarted.
     */
    public static void loadFile(boolean throwErr){
        if(fileDB != null){
            unloadFile();
        }
        try{
            String fileName = CasbPath.mapdb_appbanned;
            fileDB = DBMaker.fileDB(fileName).fileChannelEnable().readOnly().make();
            domainsSet = (HTreeMap.KeySet)fileDB.hashSet("domainsSet").createOrOpen();
            // The flag is published only after domainsSet is ready.
            isLoaded = true;
            LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES LOADED");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES LOAD FAILED : ");
            unloadFile();
            try{
               SyncManager.saveNreload(new String[]{"abUpdateTime"}, new Object[]{0});
            }catch(Exception ex){ex.printStackTrace();}
            if(throwErr){
                throw e;
            }else{
                e.printStackTrace();
                SyncManager.restartSync();
            }
        }
    }
    
    public static void unloadFile(){
        // Lookups start returning false before close begins.
        isLoaded = false;
        LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES UNLOADING INITIATED");
        if(fileDB != null){
            fileDB.close();
            if(fileDB.isClosed()){
                LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES UNLOADED");
                fileDB = null;
            }else{
                LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES UNLOADING FAILED");
            }
        }else{
            LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES Already closed");
        }
    }
    
    /**
     * For "x.y.z" it tests "x.y.z", then "y.z", and stops at "z". A host with no dot is tested
     * once. Exceptions are logged and treated as not banned.
     */
    public static Boolean isBanned(String host){ 
       try{
           if(!isLoaded || domainsSet == null){
              return false;
           }
           
           if(domainsSet.contains(host)){
               return true;
           }
           
           host = removeFirstPart(host);
           while(host.indexOf(".") > -1){
               if(domainsSet.contains(host)){
                   return true;
               }
               host = removeFirstPart(host);
           }
           
           return false;
       }catch(Exception e){
           LOGGER.log(Level.INFO, "CASBAPPBANNEDSERVICES {0}", CasbCommonUtils.getExceptionLogMessage(e));
           return false;
       }
    }
    
    public static String removeFirstPart(String host){
         // Returns the text after the first dot, or the whole string when there is none.
         return host.substring(host.indexOf(".") + 1); 
    }
}

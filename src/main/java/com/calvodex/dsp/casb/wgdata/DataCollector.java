/*
 * Buffers audit sessions in one shared list in arrival order and hands them out from the front,
 * either as Session objects or merged into a JSONArray of each session's data. notify appends
 * unless auditing is skipped, and canDump reports when the buffer should be spilled elsewhere:
 * above 5000 sessions, or once the "TransmitFailure-Counter" counter reaches 10.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class DataCollector {

    /**
     * The synchronized wrapper locks each single call; a check followed by a remove needs the
     * list's own lock, which getSessionASArray takes.
     */
    private static final List<Session> SESSION_DATA_LIST = Collections.synchronizedList(new ArrayList());

    public static boolean canDump() {
        /**
         * Conditions:
         * 1. Number of Cached Sessions is more than 5000
         * 2. Communication to server is down for 10 times
         */
        Boolean requestCacheLimit    = SESSION_DATA_LIST.size() > 5000;
        // Reading the counter creates it at zero if absent, so this is false until failures are
        // counted.
        Boolean requestTransmitStatus = Counters.getValue("TransmitFailure-Counter") >= 10;
        return requestCacheLimit || requestTransmitStatus;
    }
    
    /**
     * Pops one Session From the list and returns Json Array representation of 
     * Audit log corresponding to the Session.
     * @return JSONArray    representing Audit Log.
     */
    private static JSONArray getSessionASArray() {
        if (isNotEmpty()) {
            synchronized(SESSION_DATA_LIST) {
                // Checks again under the list lock because another thread may have taken the last
                // session between the first check and here.
                if(isNotEmpty()) {
                    Session session = SESSION_DATA_LIST.remove(0);
                    return session.formDataArray();
                }
            }
        }

        return new JSONArray();
    }
    
    public static JSONArray getSessionASArray(int size) {
        JSONArray proxyDataArray = new JSONArray();

        // Runs while size is at least zero, so a size of 100 takes up to 101 sessions.
        for (; 0 <= size && isNotEmpty(); size--) {
            JSONArray sessionArray = getSessionASArray();
            JsonUtil.merge(proxyDataArray, sessionArray);
        }

        return proxyDataArray;
    }
    
    public static boolean isEmpty() {
        return SESSION_DATA_LIST.isEmpty();
    }

    public static boolean isNotEmpty() {
        return !SESSION_DATA_LIST.isEmpty();
    }
    
    public static void notify(Session session) {
        try {
            if (!CasbConstant.skipAudit()) {
                SESSION_DATA_LIST.add(session);
            }
        } catch (Exception ex) {
            // A failure in the audit check or the add is printed and the session is dropped.
            ex.printStackTrace();
        }
    }
    
    public static Session remove() {
        // On an empty list, remove(0) throws IndexOutOfBoundsException.
        return SESSION_DATA_LIST.remove(0);
    }
    
    public static List<Session> remove(int size) {
        List<Session> returnList = new ArrayList();

        // Same counting as above: a size of 100 removes up to 101 sessions.
        for (; 0 <= size && isNotEmpty(); size--) {
            returnList.add(SESSION_DATA_LIST.remove(0));
        }

        return returnList;
    }
    
    public static int size() {
        return SESSION_DATA_LIST.size();
    }
    
    private DataCollector() {
        
    }

}

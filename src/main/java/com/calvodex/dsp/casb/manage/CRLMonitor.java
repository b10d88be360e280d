/*
 * On each run, replaces CRLManager's shared revocation map with a new synchronized, access-ordered
 * map capped at 1000 entries, so anything cached before is discarded.
 */
package com.calvodex.dsp.casb.manage;

import com.calvodex.dsp.casb.gateway.ssl.crl.CRLManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CRLMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(CRLMonitor.class.getName());

    @Override
    public void run() {
        LOGGER.log(Level.INFO,"{0} - Initializing", CRLMonitor.class.getSimpleName());
        // Access order (true) makes get move an entry to the end, so removeEldestEntry evicts the
        // least recently used entry once size exceeds 1000. Capacity 1001 at load factor 1.0 keeps
        // the table from resizing up to the cap.
        CRLManager.revocationMap = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>(1001, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,Map<String,String>> eldest) {
                if (this.size() > 1000) {
                        return true;
                } else {
                    return false;
                }
            }
        });
    }
}

/*
 * Switches the DMS host between a primary and a secondary data centre by reading a JSON array of
 * domain entries from ZcpAgentProperty and storing the selected host back as the WMS server.
 * changeDC decides which side to use from the primary flag and the primary retry count kept in
 * DMSStatusHandler, then calls setDmsDomain with the matching key.
 */
package com.calvodex.dsp.casb.conf.dms;

import com.calvodex.dsp.casb.conf.ZcpAgentProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSDomainHandler extends DMSStatusHandler{
    
    private static final Logger LOGGER = Logger.getLogger("DMSLogger");
    
    private static DMSDomainHandler dmsDomainHandler;
    
    static DMSDomainHandler getInstance(){
        if(dmsDomainHandler==null){
            dmsDomainHandler = new DMSDomainHandler();
        }
        return dmsDomainHandler;
    }
    
    private void connectToPrimaryDomain() throws JSONException{
        setDmsDomain("primarydc");
    }
    
    /**
     * Each array element is read twice: the value under domainDc names a second key, and that
     * key's value becomes the host, e.g. {"primarydc":"a","a":"h1"} sets h1. Every element
     * overwrites the server, so the last one wins, and a missing key throws JSONException to the
     * caller.
     */
    void setDmsDomain(String domainDc) throws JSONException{
        LOGGER.log(Level.INFO, ZcpAgentProperty.getDmsDomain()); 
        JSONArray dmsDomain = new JSONArray(ZcpAgentProperty.getDmsDomain());
        int length = dmsDomain.length();
        for(int i =0;i<length;i++){
           JSONObject domainObject = (JSONObject) dmsDomain.get(i);
           String domainKey = domainObject.getString(domainDc);
           ZcpAgentProperty.setWmsSERVER(domainObject.getString(domainKey)); 
           LOGGER.log(Level.INFO, "DMS Host - {0} ", ZcpAgentProperty.getWmsServer());
        }
    }
    
    private void connectToSecondaryDomain() throws JSONException{
        setDmsDomain("secondarydc");
    }
    
    void changeDC() throws JSONException{
        if(ZcpAgentProperty.getDmsDomain()!= null){
            LOGGER.log(Level.INFO, "Change DC Action is called");
            // With the count at 3 on primary, primary is used again and the count becomes 4. The
            // next call goes to secondary. The one after goes back to primary with a count of 5.
            // From then on, each call flips sides.
            if((isPrimaryDC() && getPrimaryDCRetryCount()<4) || (!isPrimaryDC())){
                LOGGER.log(Level.INFO, "Connecting to primary DC. ");
                setPrimaryDC(true);
                connectToPrimaryDomain();
                setPrimaryDCRetryCount(getPrimaryDCRetryCount()+1);
            }else{
                LOGGER.log(Level.INFO, "Connecting to secondary DC.");
                setPrimaryDC(false);
                connectToSecondaryDomain();
            }
        }
    }
}

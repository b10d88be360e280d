/*
 * Holds public methods that LoginControlUtil calls by reflection, each taking its configured
 * arguments plus the current name last.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import org.json.JSONArray;

public class LoginControlCustomMethods {

    //Custom method that parses the gsuite request body to find the username

    public String getLoginNameForGsuiteApp(String reqURI, String reqContent, String loginName) throws Exception {
        // The name is parsed as a JSON array before any branch, so non-JSON text throws even where
        // null would follow.
        JSONArray fReqArr = new JSONArray(loginName);
        if(reqURI.contains("AccountsSignInUi") && reqContent.contains("ServiceLogin")){
            loginName =  new JSONArray(fReqArr.getJSONArray(0).getJSONArray(0).get(1).toString()).getString(1);
        }else if(reqURI.contains("lookup/accountlookup?")){
            loginName =  fReqArr.getString(0);
        }else{
            loginName = null;
        }
        return  loginName;
    }
}

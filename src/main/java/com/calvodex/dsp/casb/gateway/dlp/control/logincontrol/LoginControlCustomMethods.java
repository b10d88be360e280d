/*
 * Holds app-specific login-name parsers that LoginControlUtil looks up by name and invokes by
 * reflection.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import org.json.JSONArray;

public class LoginControlCustomMethods
{

	public String getLoginNameForGsuiteApp(String reqURI, String reqContent, String loginName) throws Exception
	{
		JSONArray fReqArr = new JSONArray(loginName);
		// The URI picks the index path into the JSON-array text held in loginName, and any other
		// URI yields null.
		if (reqURI.contains("AccountsSignInUi"))
		{
			loginName = new JSONArray(fReqArr.getJSONArray(0).getJSONArray(0).get(1).toString()).getString(1);
		}
		else if (reqURI.contains("lookup/accountlookup?"))
		{
			loginName = fReqArr.getString(0);
		}
		else
		{
			loginName = null;
		}
		return loginName;
	}
}

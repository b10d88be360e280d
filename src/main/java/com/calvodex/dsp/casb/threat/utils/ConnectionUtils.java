/*
 * Caches the login details returned by the threat-feeds token endpoint and uses their access token
 * to authorize feed requests. The endpoint is called with the refresh token held by ThreatUtils.
 * Cached details are reused until their ttl runs out or until cleanThreatLoginDetails drops them.
 * The synchronized static methods keep to one refresh at a time.
 */
package com.calvodex.dsp.casb.threat.utils;

import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtils {

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtils.class.getName());
    private static long threatValidUptoMills;
    private static JSONObject threatLoginDetails;

    private synchronized static JSONObject getThreatLoginDetails() throws JSONException, IOException {
        // A refresh happens on the first call, or once the current time passes the stored expiry.
        if ((threatLoginDetails == null) || (System.currentTimeMillis() > threatValidUptoMills)) {
            String token = ThreatUtils.getThreatAuthToken();
            threatLoginDetails = fetchNewThreatLoginDetails(token);

            // ttl is added to the current time in milliseconds; for example, a ttl of 3600000
            // keeps the details valid for one hour after the fetch.
            threatValidUptoMills = System.currentTimeMillis() + threatLoginDetails.getLong("ttl");
            String accessToken = threatLoginDetails.get("oAuthAccessToken").toString();
            LOGGER.log(Level.INFO, "got accessToken:{0}", CasbCommonUtils.hideToSecure(accessToken));
        }
        return threatLoginDetails;
    }

    public synchronized static JSONObject fetchNewThreatLoginDetails(String token) throws IOException, JSONException {
        LOGGER.log(Level.INFO, "getLoginDetails : Url : {0}{1}{2}", new Object[]{ThreatUtils.getThreatTokenURI(), "?refToken=", CasbCommonUtils.hideToSecure(token)});
        HttpUtils.HttpClient client = new HttpUtils.HttpClient(ThreatUtils.getThreatTokenURI(), HttpUtils.GET);
        client.addParam("refToken", token);
        HttpUtils.HttpResult result = client.send();
        // A non-2xx result carries empty content, so the exception message shows its status; a
        // null result shows as "null".
        if (result == null || !result.isSuccess()) {
            throw new IOException("Couldn't get access token from Threat Feeds service : " + result);
        }
        LOGGER.log(Level.FINE, "loginDetails status:{0}", result.getStatus());
        String content = result.getContent();
        return new JSONObject(content);
    }

    public synchronized static void cleanThreatLoginDetails() {
        // The next getThreatLoginDetails call then fetches new details, whatever the stored
        // expiry.
        threatLoginDetails = null;
    }

    public static HttpUtils.HttpResult getAuthorizedThreatResponse(HttpUtils.HttpClient client) throws JSONException, IOException {
        String accessToken = getThreatAccessToken();
        // The token comes from the cached login details, which are refreshed first if they have
        // expired.
        client.addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        return client.send();
    }

    private static String getThreatAccessToken() throws JSONException, IOException {
        return getThreatLoginDetails().get("oAuthAccessToken").toString();
    }

}

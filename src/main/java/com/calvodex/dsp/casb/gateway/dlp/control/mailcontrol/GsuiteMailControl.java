/*
 * Blocks outgoing mail for the Gsuite mail request format. The URL-decoded body is parsed as
 * nested JSON arrays, and the mail fields are read from fixed positions. The fields are stored
 * under lower-cased ActionParams names and passed to MailControlUtil. A match blocks the flow and
 * tags it with the policy name. The result is true only when a policy matched.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsuiteMailControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(GsuiteMailControl.class.getName());

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {
        String reqContent = flow.get_request_content();
        String policyName = null;
        try {
            JSONObject mailDetails = new JSONObject();

            //decode Request_Content
            reqContent = URLDecoder.decode(reqContent, "UTF-8");

            //Remove all escaped double quotes

            reqContent = reqContent.replaceAll("\\\\\"", "");

            // The path of indexes is fixed; if any level is missing or is not an array, JSONArray
            // throws, and the catch block logs the error with no block.
            JSONArray baseJsonArray = (new JSONArray(reqContent).getJSONArray(1).getJSONArray(0).getJSONArray(0).getJSONArray(1).getJSONArray(1).getJSONArray(13).getJSONArray(0));

            // Keys are lower-cased enum names, for example FROM becomes "from"; optString returns
            // an empty string when a position is absent.
            mailDetails.put(ActionParams.ActionParamsValueName.FROM.name().toLowerCase(), baseJsonArray.optString(1));
            mailDetails.put(ActionParams.ActionParamsValueName.TO.name().toLowerCase(), baseJsonArray.optString(2));
            mailDetails.put(ActionParams.ActionParamsValueName.CC.name().toLowerCase(), baseJsonArray.optString(3));
            mailDetails.put(ActionParams.ActionParamsValueName.BCC.name().toLowerCase(), baseJsonArray.optString(4));

            // Positions 5 and 6 are skipped; the subject is at 7 and the body at 8.
            mailDetails.put(ActionParams.ActionParamsValueName.SUBJECT.name().toLowerCase(), baseJsonArray.optString(7));

            mailDetails.put(ActionParams.ActionParamsValueName.BODY.name().toLowerCase(), baseJsonArray.optString(8));

            // The same literal is stored for every request, whatever the content.
            mailDetails.put("attachmentRegex", "/gmail/att/");


            // reqContent here is the decoded text with escaped quotes already removed.
            if ((policyName = MailControlUtil.checkCXInputMatchesSessionMailDetails(mailDetails, actionParamsMap, reqContent)) != null) {

                //controlling
                block(flow, policyName, policyCategory);
                flow.tagFilter(policyName);
            }

        } catch (Exception e) {
            // The full throwable is logged, not just its message.
            LOGGER.log(Level.SEVERE, "GsuiteMailControl :: Exception - ", e);
        }

        // policyName is assigned before block runs, so the result follows the match alone.
        return policyName != null;
    }
}

/*
 * Base mail check: the request body is URL-decoded and MailControlUtil extracts mail fields from
 * it. If any fields are found, they are matched against the policy, and a match blocks the flow
 * and tags it with the policy name. Subclasses supply only getLogName for log prefixes.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DefaultMailControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(DefaultMailControl.class.getName());

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {
        // A null body makes URLDecoder.decode throw, and that exception is caught and logged as
        // SEVERE.
        String reqContent = flow.get_request_content();
        // canBlock stays FALSE throughout, so the return value is false whether or not a block
        // happened; a block shows only on the flow.
        Boolean canBlock = Boolean.FALSE;
        try {

            //decode Request_Content
            reqContent = URLDecoder.decode(reqContent, "UTF-8");

            JSONObject mailDetails = MailControlUtil.getMailDetailsFromSession(reqContent, actionParamsMap);

            if (!mailDetails.isEmpty()) {
                String policyName;
                // The matcher gets the decoded raw content as well as the extracted fields.
                if ((policyName = MailControlUtil.checkCXInputMatchesSessionMailDetails(mailDetails, actionParamsMap, reqContent)) != null) {

                    //controlling
                    block(flow, policyName, policyCategory);
                    // Unlike the download and login checks, the tag is the bare policy name with
                    // no prefix.
                    flow.tagFilter(policyName);
                }

            } else {
                LOGGER.log(Level.INFO, "" + getLogName() + " :: checkAndControl - MailDetails is Empty");
            }


        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "" + getLogName() + " :: Exception - {0}", new Object[]{e.getMessage()});
        }

        return canBlock;
    }

    public abstract String getLogName();
}

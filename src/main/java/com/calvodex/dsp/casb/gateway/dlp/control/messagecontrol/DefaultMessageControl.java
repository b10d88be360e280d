/*
 * Base chat check: the raw request content is matched as one string against the policy patterns by
 * MessageControlUtil. A match blocks the flow and tags it with the policy name. Subclasses supply
 * only getLogName for log prefixes.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DefaultMessageControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(DefaultMessageControl.class.getName());

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {
        // The content is used as it arrives, with no URL decoding, unlike the mail checks.
        String chatContent = flow.get_request_content();
        if (chatContent != null) {

            try {
                String policyName;
                if ((policyName = MessageControlUtil.chatMatchesRegex(actionParamsMap, chatContent)) != null) {
                    block(flow, policyName, policyCategory);
                    flow.tagFilter(policyName);
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "" + getLogName() + " :: Exception - {0}", new Object[]{e.getMessage()});
                return false;
            }


        } else {
            LOGGER.log(Level.INFO, "" + getLogName() + " :: checkAndControl - chat request content is empty");
        }
        // Every path returns false, so a caller can see a block only through the flow's tags and
        // failure reason.
        return false;
    }

    public abstract String getLogName();

}

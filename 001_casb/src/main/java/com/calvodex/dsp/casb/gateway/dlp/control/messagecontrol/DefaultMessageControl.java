package com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract MessageControl class, which has the implementation for control the
 * messages on live chat based on user configuration
 *
 */
public abstract class DefaultMessageControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(DefaultMessageControl.class.getName());

    /**
     * Overriding the checkAndControl method of ControlEngine.
     *     
     * @param flow
     * @param actionParamsMap
     * @return boolean for did the control did control any thing for the client
     */
    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap) {        
        // A null request body skips matching entirely and only logs at INFO, so nothing is blocked
        // or tagged.
        String chatContent = flow.get_request_content();
        if (chatContent != null) {
            try {
                String policyName;
                // A non-null result is the policy name of the first configured chat entry that
                // matched; the session is blocked and then tagged with that name.
                if ((policyName = MessageControlUtil.chatMatchesRegex(actionParamsMap, chatContent)) != null) {
                    block(flow);
                    flow.tagFilter(policyName);
                    return Boolean.TRUE;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, getLogName().concat(" :: Exception - {0}"), new Object[]{e.getMessage()});
                return Boolean.FALSE;
            }
        } else {
            LOGGER.log(Level.INFO, getLogName().concat(" :: checkAndControl - chat request content is empty"));
        }
        return Boolean.FALSE;
    }

    /**
     * Prefix that subclasses supply for every log line written here.
     */
    public abstract String getLogName();
}

/*
 * Blocks a session when the login name pulled from the request matches the configured username
 * condition. checkAndControl gets the name from LoginControlUtil.getLoginName and tests it with
 * unameMatchesRegex. It calls the inherited block only on a match, and subclasses supply
 * getLogName as the log prefix.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DefaultLoginControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(DefaultLoginControl.class.getName());

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap) {
        try {
            String loginName = LoginControlUtil.getLoginName(actionParamsMap, flow);
            // A missing name is only logged, and the method still returns true.
            if (loginName!=null) {
                if (LoginControlUtil.unameMatchesRegex(actionParamsMap,loginName)) {
                    block(flow);
                }
            } else {
                LOGGER.log(Level.INFO,getLogName().concat(" :: checkAndControl - Couldn't get username from request"));
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, getLogName().concat(" :: Exception - {0}"), new Object[]{ex.getMessage()});
            // Any exception from extraction, matching or block yields false instead of
            // propagating.
            return false;
        }
        return true;
    }

    public abstract String getLogName();
}

/*
 * Base login check: subclasses supply only getLogName, which prefixes the log messages. It gets
 * the login name through LoginControlUtil. When the user name matches a policy pattern, the flow
 * is blocked and tagged with that policy name.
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
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {
        try {

            String loginName;
            // Login name extraction depends on both the flow and the action parameters; null means
            // no name could be found.
            if ((loginName = LoginControlUtil.getLoginName(actionParamsMap, flow)) != null) {
                String policyName;
                if ((policyName = LoginControlUtil.unameMatchesRegex(actionParamsMap, loginName)) != null) {
                    block(flow, policyName, policyCategory);
                    flow.tagFilter("_cppolicy_cpblock_" + policyName);
                }
            } else {
                // With no login name nothing is blocked, and the method still returns true.
                LOGGER.log(Level.INFO, "" + getLogName() + " :: checkAndControl - Couldn't get username from request");
            }
        } catch (Exception ex) {
            // Any exception from extraction, matching or blocking returns false.
            LOGGER.log(Level.INFO, getLogName() + " :: Exception - {0}", new Object[]{ex.getMessage()});
            return false;
        }
        return true;
    }

    public abstract String getLogName();
}

/*
 * Reads the flow's response content and returns true, or logs the error and returns false if
 * reading it throws. It never blocks or tags the flow.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoResponseLoginControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(GsuiteResponseLoginControl.class.getName());

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {

        try{

            flow.get_response_content();

            } catch (Exception e) {
                // The stack trace goes to standard error as well as to the logger message.
                e.printStackTrace();
                LOGGER.log(Level.INFO, "ZohoRespLoginControl :: Exception - {0}", new Object[]{e.getMessage()});
                return false;
            }

        return true;

    }




}

/*
 * Matches a download's session values against the policy action parameters and returns the name of
 * the first matching policy. Each value is tested by ControlUtils, using the condition-type and
 * customer-policy-name parameter names.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.filedownloadcontrol;

import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.DefaultLoginControl;
import com.calvodex.dsp.casb.gateway.dlp.utils.ControlUtils;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DownloadControlUtil {
    private static final Logger LOGGER = Logger.getLogger(DefaultLoginControl.class.getName());

    /**
     * Callers pass the session value as paramName and the session key name as actionParam, in that
     * order, to ControlUtils.
     */
    private static String actionMatchesRegex(Map<String, String> actionParamsMap, String paramName, String actionParam) throws Exception {

        return ControlUtils.actionParamMatchesSessionValue(actionParamsMap, actionParam, ActionParams.ActionParamsValueName.PARAM_COND_TYPE.name(), ActionParams.ActionParamsValueName.CUSTOMER_POLICY_NAME.name(), paramName);
    }

    public static String actionMatches(Map<String, String> actionParamsMap, JSONObject sessionDownloadDetails) {
        try {

            // The order sets priority: a domain match is returned before the referer or file name
            // is tested.
            String[] sessionKeys = {"domainName",
                                    "referer",
                                    "fileName"};

            for (String sessionKey : sessionKeys) {
                // A key that is absent, such as a referer dropped by put(null), yields null and is
                // skipped rather than matched.
                String sessionValue = sessionDownloadDetails.optString(sessionKey, null);
                String policyName;
                if (sessionValue!=null && (policyName = DownloadControlUtil.actionMatchesRegex(actionParamsMap, sessionValue, sessionKey)) != null) {
                    return policyName;
                }
            }

        } catch (Exception ex) {
            // An exception stops the scan, so later keys are not tried and the method falls
            // through to null, the same result as no match.
            LOGGER.log(Level.INFO,
                    "DownloadControlUtil - actionMatches - exception in matching - {0}", new Object[]{ex.getMessage()});
        }
        return null;
    }
}

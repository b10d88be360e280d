/*
 * Looks up chat text in CX_PARAMS entries using the keys chat, chat_cond_type and
 * customer_policy_name, and returns the policy name of the first matching entry or null.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol;

import com.calvodex.dsp.casb.gateway.dlp.utils.ControlUtils;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.util.Map;

public class MessageControlUtil {

    public static String chatMatchesRegex(Map<String, String> actionParamsMap, String chatContent) throws Exception {
        return ControlUtils.actionParamMatchesSessionValue(actionParamsMap, ActionParams.ActionParamsValueName.CHAT.name(), ActionParams.ActionParamsValueName.CHAT_COND_TYPE.name(), ActionParams.ActionParamsValueName.CUSTOMER_POLICY_NAME.name(), chatContent);
    }
}

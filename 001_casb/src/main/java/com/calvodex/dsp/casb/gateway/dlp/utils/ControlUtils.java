/*
 * Evaluates session text against the CX_PARAMS entries in a policy's action parameters. It returns
 * a chosen field of the first entry whose condition holds for the text, or null when no entry
 * matches.
 */
package com.calvodex.dsp.casb.gateway.dlp.utils;

import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlUtils {
    
    public static Boolean evaluateSessionVsUserInputs(String session_input_value, String user_input_value, String condition) throws Exception{
        // The literal value Anyone matches every session value without consulting the operator.
        if (user_input_value.equals("Anyone")){
            return Boolean.TRUE;
        }
        else {
            if (STRING_OPERATORS.getStrOperator(condition).apply(session_input_value, user_input_value)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    public static String actionParamMatchesSessionValue(Map<String, String> actionParamsMap, String actionParam, String actionParamCondition, String actionParamResult, String sessionText) throws Exception {
        String cxParams = actionParamsMap.get(ActionParams.CX_PARAMS.name());
        JSONArray cxParamsArr = new JSONArray(cxParams);
        for (int i = 0; i < cxParamsArr.length(); i++) {
            JSONObject cxParam = cxParamsArr.getJSONObject(i);
            // Field names are the lower-cased parameter names, and the condition field is an
            // object whose value member names the string operator. Entries are tried in array
            // order, so the first match wins.
            String regexText = cxParam.getString(actionParam.toLowerCase());
            String operation = cxParam.getJSONObject(actionParamCondition.toLowerCase()).getString("value");
            if (evaluateSessionVsUserInputs(sessionText, regexText, operation)) {
                String result = cxParam.getString(actionParamResult.toLowerCase());
                return result;
            }
        }
        return null;
    }
}

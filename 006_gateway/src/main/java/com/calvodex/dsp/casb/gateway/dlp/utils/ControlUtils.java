/*
 * Checks whether a session value meets user-configured conditions. actionParamMatchesSessionValue
 * reads the CX_PARAMS JSON array from the action parameters and passes each entry's value and
 * operator to evaluateSessionVsUserInputs. That method accepts the configured value "Anyone"
 * outright, before any string operator is applied.
 */
package com.calvodex.dsp.casb.gateway.dlp.utils;

import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlUtils {  
    /**
     * Argument order matters: the operator looked up from condition receives the session value
     * first and the configured value second.
     */
    public static Boolean evaluateSessionVsUserInputs(String session_input_value, String user_input_value, String condition) throws Exception{
        if (user_input_value.equals("Anyone")){
            return Boolean.TRUE;
        }
        if (STRING_OPERATORS.getStrOperator(condition).apply(session_input_value, user_input_value)){
            return Boolean.TRUE;
        }               
        return Boolean.FALSE;
    }
    
    public static Boolean actionParamMatchesSessionValue(Map<String,String> actionParamsMap,String actionParam, String actionParamCondition,String sessionText) throws Exception{        
        String cxParams = actionParamsMap.get(ActionParams.CX_PARAMS.name());        
            JSONArray cxParamsArr = new JSONArray(cxParams);
            for(int i=0;i<cxParamsArr.length();i++){
                JSONObject cxParam = cxParamsArr.getJSONObject(i);
                // The JSON keys are the lower-cased parameter and condition names, and the
                // condition's object carries the operator name in "value". The first matching
                // entry returns TRUE, and an empty array yields FALSE.
                String regexText = cxParam.getString(actionParam.toLowerCase());
                String operation = cxParam.getJSONObject(actionParamCondition.toLowerCase()).getString("value");                
                if(evaluateSessionVsUserInputs(sessionText, regexText, operation)){
                    return Boolean.TRUE;
                }                               
            }      
        return Boolean.FALSE;
    }
}

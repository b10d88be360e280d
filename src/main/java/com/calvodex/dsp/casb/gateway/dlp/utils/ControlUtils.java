/*
 * Decides whether session text matches policy-configured inputs and, if so, which configured
 * result applies. The single-value check treats "Anyone" as an automatic match and otherwise
 * applies a string operator looked up by condition name. The array variant combines those checks
 * with all-or-any semantics. The action-parameter lookup parses JSON entries from the params map,
 * routes fixed-parameter references through the array variant, and returns the first matching
 * entry's result.
 */
package com.calvodex.dsp.casb.gateway.dlp.utils;

import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlUtils {

    /**
     * "Anyone" returns true before the operator is looked up, so the condition is not resolved in
     * that case.
     */
    public static Boolean evaluateSessionVsUserInputs(String session_input_value, String user_input_value, String condition) throws Exception {
        if (user_input_value.equals("Anyone")) {
            return true;
        } else if (STRING_OPERATORS.getStrOperator(condition).apply(session_input_value, user_input_value)) {
            return true;
        }
        return false;
    }

    /**
     * All mode stops at the first failing element and any mode at the first match. For an empty
     * array, all mode yields true and any mode yields false.
     */
    public static Boolean evaluateSessionVsUserInputs(String session_input_value, JSONArray user_input_values, String condition, Boolean isAllCondition) throws Exception {
        if (isAllCondition) {
            for (int i = 0; i < user_input_values.length(); i++) {
                if (!evaluateSessionVsUserInputs(session_input_value, user_input_values.get(i).toString(), condition)) {
                    return false;
                }
            }
            return true;
        } else {
            for (int i = 0; i < user_input_values.length(); i++) {
                if (evaluateSessionVsUserInputs(session_input_value, user_input_values.get(i).toString(), condition)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans CX_PARAMS entries in order, skipping entries without the lowercased actionParam key.
     * Returns null when no entry matches.
     */
    public static String actionParamMatchesSessionValue(Map<String, String> actionParamsMap, String actionParam, String actionParamCondition, String actionParamResult, String sessionText) throws Exception {
        String cxParams = actionParamsMap.get(ActionParams.CX_PARAMS.name());
        JSONArray cxParamsArr = new JSONArray(cxParams);
        for (int i = 0; i < cxParamsArr.length(); i++) {
            JSONObject cxParam = cxParamsArr.getJSONObject(i);
            String regexText = cxParam.optString(actionParam.toLowerCase(), null);
            if (regexText != null) {
                String operation = cxParam.getJSONObject(actionParamCondition.toLowerCase()).getString("value");
                // This prefix must be tested before "cp_fixed_param_", which also matches it.
                // Except lists require every element to pass, while plain lists need only one.
                if (regexText.startsWith("cp_fixed_param_except_")) {
                    String fixedParams = actionParamsMap.get(ActionParams.FIXED_PARAMS.name());
                    JSONObject fixedParamsJSON = new JSONObject(fixedParams);
                    // A reference missing from FIXED_PARAMS is skipped rather than compared as
                    // literal text.
                    if (fixedParamsJSON.has(regexText)) {
                        JSONArray fixedParamList = fixedParamsJSON.getJSONObject(regexText).getJSONArray("list");
                        if (ControlUtils.evaluateSessionVsUserInputs(sessionText, fixedParamList, operation, true)) {
                            return cxParam.getString(actionParamResult.toLowerCase());
                        }
                    }
                } else if (regexText.startsWith("cp_fixed_param_")) {
                    String fixedParams = actionParamsMap.get(ActionParams.FIXED_PARAMS.name());
                    JSONObject fixedParamsJSON = new JSONObject(fixedParams);
                    if (fixedParamsJSON.has(regexText)) {
                        JSONArray fixedParamList = fixedParamsJSON.getJSONObject(regexText).getJSONArray("list");
                        if (ControlUtils.evaluateSessionVsUserInputs(sessionText, fixedParamList, operation, false)) {
                            return cxParam.getString(actionParamResult.toLowerCase());
                        }
                    }
                } else if (ControlUtils.evaluateSessionVsUserInputs(sessionText, regexText, operation)) {
                    return cxParam.getString(actionParamResult.toLowerCase());
                }
            }
        }
        return null;
    }

}

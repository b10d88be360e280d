/*
 * Extracts a login name from session data using JSON rules in the action's FIXED_PARAMS, and tests
 * that name against the username condition. getLoginName picks a case, reads that case's raw data
 * from the session and runs its parse rules in order. Each rule receives the name built so far.
 * The rules use getSubstringFromRaw, getDecodeString or a reflective call into
 * LoginControlCustomMethods, and a failing step sets the name to null.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.utils.ControlUtils;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginControlUtil {

    private static final Logger LOGGER = Logger.getLogger(LoginControlUtil.class.getName());

    //checks if logged in username matches the regex value
    public static boolean unameMatchesRegex(Map<String, String> actionParamsMap,String loginName) throws Exception{
        // Delegates to ControlUtils with the USERNAME and USERNAME_COND_TYPE param names, so both
        // the value and its condition type come from actionParamsMap.
        return ControlUtils.actionParamMatchesSessionValue(actionParamsMap, ActionParams.ActionParamsValueName.USERNAME.name(),ActionParams.ActionParamsValueName.USERNAME_COND_TYPE.name(),loginName);
    }

    /**
     * Expects FIXED_PARAMS shaped as {"switch": s, "case": {key: {"rawdata_in",
     * "rawdata_parse_rules", plus one entry per rule that needs settings}}}. It returns null when
     * the switch field, the case or the raw data is missing.
     */
    public static String getLoginName(Map<String, String> actionParamsMap,Session flow) throws Exception{
        String loginName = null;
        String caseKey = null;
        String value = actionParamsMap.get(ActionParams.FIXED_PARAMS.name());
        JSONObject fixedParamsJSON = new JSONObject(value);
        //get switch value
        String switchVal = fixedParamsJSON.getString("switch");
        // "dummy" selects the case named dummy without reading the session.
        if(switchVal.equalsIgnoreCase("dummy")){
            caseKey = "dummy";
        }else{
            // Otherwise, switch names a session field whose value, as text, is the case key; a
            // field holding "login" selects case "login".
            Object switchObj = flow.get(switchVal);
            if(switchObj==null){
                return loginName;
            }
            caseKey = switchObj.toString();
        }

        //Get case inner JSON
        JSONObject caseJSON = fixedParamsJSON.getJSONObject("case");
        // optJSONObject gives null for a missing case, so an unlisted key returns null instead of
        // throwing.
        JSONObject caseValue = caseJSON.optJSONObject(caseKey);
        if(caseValue==null){
            return loginName;
        }

        //Get rawdata
        String rawDataIn = caseValue.getString("rawdata_in");
        // rawdata_in names the session field that holds the text to parse.
        Object rawDataObj = flow.get(rawDataIn);
        String rawData = rawDataObj == null ? null : rawDataObj.toString();

        //Get raw parse rules array
        JSONArray rawDataParseRules = caseValue.getJSONArray("rawdata_parse_rules");

        if(rawData!=null){

            for (Object parseRuleObj : rawDataParseRules) {
                String parseRule = parseRuleObj.toString();
                //Apply rawdata parsing rules in the configured order
                switch (parseRule) {
                    case "substring_startend":
                        JSONArray loginNameLocArr = caseValue.getJSONArray(parseRule);
                        loginName = getSubstringFromRaw(rawData,loginNameLocArr, loginName);
                        break;
                    case "decode":
                        // Decoding a null name ends as null, since URLDecoder throws and
                        // getDecodeString catches the exception.
                        loginName = getDecodeString(loginName);
                        break;
                    case "customMethod":
                        //Custom method for parsing different rawdata
                        JSONObject customMethodObj  = caseValue.getJSONObject(parseRule);
                        loginName = getLoginNameUsingCustomFunc(flow,customMethodObj, loginName);
                        break;
                    case "fullstring":
                        // fullstring replaces whatever earlier rules produced with the whole raw
                        // text.
                        loginName = rawData;
                        break;
                    default:
                        //Other rules leave loginname unchanged
                        break;
                }

            }
        }
        return loginName;

    }

    /**
     * Uses UTF-8 URL decoding, so %40 becomes @ and + becomes a space. A malformed escape such as
     * a lone % makes the name null.
     */
    private static String getDecodeString(String loginName) {
        try {
            loginName = URLDecoder.decode(loginName, StandardCharsets.UTF_8.name());
        }catch (Exception e){
            loginName = null;
            LOGGER.log(Level.INFO,"LoginControl :: Exception while decoding loginname - {0}",new  Object[]{e.getMessage()});
        }
        return loginName;
    }

    // Get loginname using substring function. if succeeds, returns without further loop
    private static String getSubstringFromRaw(String rawData, JSONArray loginNameLocArr, String loginName) {
        // Tries each {start, end} pair in order and stops at the first non-null result. If all
        // pairs fail the result is null, and an empty array returns the incoming name unchanged.
        for (Object loginNameLocObj : loginNameLocArr) {
            JSONObject loginNameLoc  = (JSONObject) loginNameLocObj;
            String start = loginNameLoc.getString("start");
            // end is optional and is passed as null when absent.
            String end= loginNameLoc.optString("end", null);
            loginName = StringEx.stringBetween(start, end, rawData);
            if(loginName!=null) break;
        }
        return loginName;
    }

    //Executes a custom function to fetch loginname

    private static String getLoginNameUsingCustomFunc(Session flow,JSONObject customMethodObj, String loginName) {
        //Get custom method name.This method should be present in LoginControlCustomMethods class
        try{
            // getMethod finds only public methods, so the name must match a public method of
            // LoginControlCustomMethods with exactly the parameter types built below.
            String customMethodName = customMethodObj.getString("customMethodName");
            //Build parameter values for that func
            JSONArray customMethodParams = customMethodObj.getJSONArray("customMethodParams");
            int customMethodParamsCount = customMethodParams.length();
            // One extra slot holds the current name as the final String argument.
            Class<?>[] parameterTypes = new Class<?>[customMethodParamsCount+1];
            Object[] parameters = new Object[customMethodParamsCount+1];
            for (int i=0;i<customMethodParamsCount;i++) {
                Object param = customMethodParams.get(i);
                // The type comes from the JSON value before "@" substitution. So "@x" entries
                // match String parameters, and numeric entries match their boxed type rather than
                // a primitive.
                parameterTypes[i] = param.getClass();
                //If param starts with @.get value from session.
                if(param.toString().startsWith("@")){
                    // "@name" is replaced by the session value flow.get("name"), while other
                    // entries pass as written.
                    param = flow.get(param.toString().substring(1));
                }
                parameters[i] = param;
            }
            // Example: params ["@a","@b"] give the types (String, String, String), which match
            // getLoginNameForGsuiteApp.
            parameterTypes[customMethodParamsCount] = String.class;
            parameters[customMethodParamsCount] = loginName;
            // A fresh instance is made per call, and the custom methods class has no fields to
            // carry state.
            LoginControlCustomMethods customLoginControl = new LoginControlCustomMethods();
            Class<?> customLoginControlClass = customLoginControl.getClass();
            Method method = customLoginControlClass.getMethod(customMethodName,parameterTypes);

            // The result must be a String, or the cast throws ClassCastException, which is caught
            // below and turns the name into null.
            loginName = (String) method.invoke((Object) customLoginControl, parameters );
        }catch(InvocationTargetException e){
            loginName = null;
            LOGGER.log(Level.INFO,"LoginControl :: InvocationTargetException while getting loginname from custom function");
            LOGGER.log(Level.INFO,"LoginControl :: InvocationTargetException Cause :: ", e.getCause());
        }catch(Exception e){
            loginName = null;
            LOGGER.log(Level.INFO,"LoginControl :: Exception while getting loginname from custom function",e);
        }
        return loginName;
    }
}

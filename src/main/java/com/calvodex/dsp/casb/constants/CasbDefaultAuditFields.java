/*
 * Supplies default values for audit record fields keyed by GatewayData names. They are split into
 * fields common to all deployments and fields added only when the agent is not in ZCP mode.
 * defaultDataJson builds a JSON object from the common defaults and then, for non-ZCP agents, the
 * on-prem ones. The setIsStrField pair sets each GatewayData constant's string-field flag from a
 * list supplied in the agent requirements.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.db.GatewayData;
import com.calvodex.dsp.casb.wgdata.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasbDefaultAuditFields {

    /**
     * Values keep their Java types in the JSON, so numeric defaults are Integer 0 or Long 0 and
     * text defaults are "-".
     */
    private static final Map<String, Object> COMMON_DEFAULT_FILEDS = new HashMap<>();
    private static final Map<String, Object> ONPREM_DEFAULT_FILEDS = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(CasbDefaultAuditFields.class.getSimpleName());

    static {
        // DOMAIN_CATEGORIES defaults to the string "-1", while DOMAIN_PRIMARY_CATEGORY uses the
        // integer -1.
        ONPREM_DEFAULT_FILEDS.put(GatewayData.DOMAIN_CATEGORIES.toString(), "-1");
        ONPREM_DEFAULT_FILEDS.put(GatewayData.DOMAIN_PRIMARY_CATEGORY.toString(), -1);
        ONPREM_DEFAULT_FILEDS.put(GatewayData.DOMAIN_REPUTATION.toString(), 999);

        COMMON_DEFAULT_FILEDS.put(GatewayData.REQUEST_HEADERS_CONTENT_RANGE.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.REQUEST_HEADERS_CONTENT_TYPE.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.REQUEST_HEADERS_USER_AGENT_PARSED.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.RESPONSE_HEADERS_CONTENT_TYPE.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.TAGGEDFILTER.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.UPLOADED_FILENAME.toString(), "-");
        COMMON_DEFAULT_FILEDS.put(GatewayData.RESPONSE_STATUS_CODE.toString(), 0);
        COMMON_DEFAULT_FILEDS.put(GatewayData.UPLOAD_SIZE.toString(), 0l);
        COMMON_DEFAULT_FILEDS.put(GatewayData.DOWNLOAD_SIZE.toString(), 0l);
        COMMON_DEFAULT_FILEDS.put(GatewayData.TOTAL_SIZE.toString(), 0l);
    }

    /**
     * Returns the shared map itself, not a copy, so a caller's changes alter the defaults seen by
     * every later call.
     */
    public static Map<String, Object> defaultCommonFields() {
        return COMMON_DEFAULT_FILEDS;
    }

    public static Map<String, Object> defaultOnPremFields() {
        return ONPREM_DEFAULT_FILEDS;
    }

    public static JSONObject defaultDataJson() throws JSONException {
        JSONObject retJson = new JSONObject();
        retJson = fillValues(retJson, defaultCommonFields());
        if(!AgentProperty.conf().isZcp()){
            retJson = fillValues(retJson, defaultOnPremFields());
        }
        return retJson;
    }

    /**
     * Puts each entry into the given object and returns that same object; a key already present in
     * json is overwritten with the default.
     */
    public static JSONObject fillValues(JSONObject json, Map<String, Object> defaultFields) throws JSONException {
        for (Map.Entry<String, Object> entry : defaultFields.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static void setIsStrField(JSONObject agentRequirements) {
        // This read sits outside the try, so a missing or non-array defaultStrDataFields escapes
        // this method, while a failed list conversion is only printed and leaves every flag
        // unchanged.
        JSONArray defaultStrFields = agentRequirements.getJSONArray("defaultStrDataFields");
        LOGGER.log(Level.INFO, "List of String fields from ZCP = {0}", defaultStrFields);
        try {
            List<Object> list = JsonUtil.jsonToList(defaultStrFields);
            setIsStrField(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every constant is reset, and its flag is true only when the list holds its toString() in
     * lower case, e.g. a constant printing as UPLOAD_SIZE is flagged only if the list contains
     * "upload_size"; all others become false.
     */
    public static void setIsStrField(List defaultStrFields) {
        for (GatewayData gatewayData : GatewayData.values()) {
            gatewayData.setIsStrField(defaultStrFields.contains(gatewayData.toString().toLowerCase()));
        }
    }

}

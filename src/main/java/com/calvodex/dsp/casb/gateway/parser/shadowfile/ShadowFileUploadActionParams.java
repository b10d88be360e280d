/*
 * Built once from a policy's action parameter strings by defaultConstructor, then queried per
 * flow. Fixed values are returned as stored, while each per-flow getter runs its JsonAsFunction
 * and converts the first result. Missing OFFSET, CONTENT_LENGTH and READY_TO_MERGE keys fall back
 * to default function arrays. A missing UPLOAD_ID leaves no function at all, so every flow then
 * reads as having no upload id.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.fw.jsonasfunction.JsonAsFunction;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser.MultipartConf;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The action params of a shadow_file_upload action. IS_MULTIPART ("true"/"false"), MULTIPART_CONF
 * (a MultipartConf JSON object) and GROUP (the correlation group, by default the policy name) are
 * fixed values; UPLOAD_ID, OFFSET, CONTENT_LENGTH and READY_TO_MERGE are JsonAsFunction arrays run
 * on each flow, whose first result is the value.
 */
public class ShadowFileUploadActionParams {

    public enum ShadowActionParamKeys {
        IS_MULTIPART, MULTIPART_CONF, GROUP, UPLOAD_ID, OFFSET, CONTENT_LENGTH, READY_TO_MERGE
    }

    private boolean isMultipart;
    private MultipartConf multipartConf;
    private Policy policy;
    private String group;
    private JsonAsFunction uploadId;
    private JsonAsFunction offset;
    private JsonAsFunction contentLength;
    private JsonAsFunction readyToMerge;

    /**
     * Private, so instances come only from ShadowActionParamsBuildProcess.
     */
    private ShadowFileUploadActionParams() {
    }

    public boolean isMultipart() {
        return isMultipart;
    }

    public MultipartConf getMultiPartConf() {
        return multipartConf;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Null or "" when the upload has no id, i.e. it is not correlated with other requests.
     */
    public String getUploadId(Session flow) {
        Object result = execute(uploadId, flow);
        return result == null ? null : result.toString();
    }

    /**
     * The first result goes through String.valueOf, so a null result becomes the text null and
     * Long.parseLong throws NumberFormatException. The result must parse as a long.
     */
    public long getOffset(Session flow) {
        return Long.parseLong(String.valueOf(execute(offset, flow)));
    }

    public long getContentLength(Session flow) {
        return Long.parseLong(String.valueOf(execute(contentLength, flow)));
    }

    /**
     * Only a Boolean TRUE result counts, so the string "true" or a null result gives false.
     */
    public boolean isReadyToMerge(Session flow) {
        return Boolean.TRUE.equals(execute(readyToMerge, flow));
    }

    /**
     * Gives null when no function was built or the function returned no results. Otherwise only
     * the first element is used, and the function's result must be a List for the cast to succeed.
     */
    private static Object execute(JsonAsFunction function, Session flow) {
        if (function == null) {
            return null;
        }
        List<?> result = (List<?>) function.execute(flow);
        return (result == null || result.isEmpty()) ? null : result.get(0);
    }

    public static class ShadowActionParamsBuildProcess {

        public static ShadowFileUploadActionParams defaultConstructor(Map<String, String> actionParams, Policy policy) {
            ShadowFileUploadActionParams params = new ShadowFileUploadActionParams();
            params.policy = policy;
            // Boolean.parseBoolean gives false for a missing key or for any text other than true,
            // ignoring case.
            params.isMultipart = Boolean.parseBoolean(actionParams.get(ShadowActionParamKeys.IS_MULTIPART.name()));
            // A missing MULTIPART_CONF is parsed as the empty object {}. Malformed JSON throws out
            // of defaultConstructor.
            params.multipartConf = new MultipartConf(new JSONObject(actionParams.getOrDefault(ShadowActionParamKeys.MULTIPART_CONF.name(), "{}")));
            // The policy name is used only when GROUP is absent or mapped to null, so an empty
            // GROUP value keeps an empty group.
            params.group = actionParams.getOrDefault(ShadowActionParamKeys.GROUP.name(), policy.policyName());
            params.uploadId = build(actionParams.get(ShadowActionParamKeys.UPLOAD_ID.name()));
            params.offset = build(actionParams.getOrDefault(ShadowActionParamKeys.OFFSET.name(), "[\"0\"]"));
            params.contentLength = build(actionParams.getOrDefault(ShadowActionParamKeys.CONTENT_LENGTH.name(), "[\"@getContentLengthFromHeader\"]"));
            params.readyToMerge = build(actionParams.getOrDefault(ShadowActionParamKeys.READY_TO_MERGE.name(), "[\"@contentRangeComplete\"]"));
            return params;
        }

        private static JsonAsFunction build(String function) {
            // A null string gives a null function, which execute treats as having no result. Any
            // other text must be a JSON array.
            return function == null ? null : JsonAsFunction.build(new JSONArray(function));
        }
    }
}

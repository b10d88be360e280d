/*
 * Helpers shared by the shadow-file parsers: a substring extractor, a write-then-flush call, a
 * content-range lookup, and the end-of-request path that runs multipart or raw cleanup on a
 * Session and then blocks the flow when the shadow file's classification is blocked.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.util;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;

import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.io.OutputStream;

public class ShadowFileUtil {

    /**
     * The result begins right after startsWith and ends before the first endsWith found from one
     * character later, so it is never empty; a null endsWith takes the rest of the string.
     * Example: ("a=", "&", "a=12&b") gives start 2, end 4 and the result "12". A missing start or
     * end gives null.
     */
    public static String getStringBetween(String startsWith, String endsWith, String queryString) {
        int startIndex = queryString.indexOf(startsWith);
        startIndex = (startIndex != -1) ? startIndex + startsWith.length() : startIndex;
        int endIndex;
        if (endsWith == null) {
            endIndex = queryString.length();
        } else {
            if (startIndex + 1 >= queryString.length()){
                return null;
            }
            endIndex = queryString.indexOf(endsWith, startIndex + 1);
        }
        if (startIndex != -1 && endIndex != -1) {
            return queryString.substring(startIndex, endIndex);
        }
        return null;
    }


    public static void writeAndFlush(OutputStream outStream, byte[] content) throws IOException {
        outStream.write(content);
        outStream.flush();
    }

    public static void lastHttpCleanup(Session flow, Object obj){
        if(flow == null || flow.getShadowFile() == null){
            return;
        }

        boolean isMultipart = flow.getShadowFile().getShadowActionParams().isMultipart();
        // The && skips multipartManager for raw uploads.
        boolean isBlockedMultipart = isMultipart && flow.getShadowFile().multipartManager.isMultipartClassificationBlocked();

        // On the final chunk the upload type picks the cleanup; before it, only a multipart upload
        // whose classification is already blocked is cleaned up early.
        if(obj instanceof LastHttpContent){
            if(isMultipart){
                multipartCleanup(flow);
            }
            else{
                rawUploadCleanup(flow, obj);
            }
        }
        else if(isBlockedMultipart){
            multipartCleanup(flow);
        }

    }

    public static void rawUploadCleanup(Session flow, Object obj) {
        flow.getShadowFile().rawUploadCleanUp();
        checkAndBlock(flow, flow.getShadowFile().getShadowActionParams().getPolicy().policyName());
    }


    public static void multipartCleanup(Session flow) {
        flow.getShadowFile().multipartCleanup(flow);
        checkAndBlock(flow, flow.getShadowFile().getShadowActionParams().getPolicy().policyName());
    }



    public static ContentRange getContentRange(Session flow, ShadowFileUploadActionParams shadowFileUploadActionParams){
        ContentRange contentRange = ContentRange.getContentRangeFromHeader(flow);
        // Without the header, the range comes from the action parameters and has no total.
        if(contentRange == null) {
            long offset = shadowFileUploadActionParams.getOffset(flow);
            long contentLength = shadowFileUploadActionParams.getContentLength(flow);
            contentRange = ContentRange.getContentRange(offset, contentLength);
        }

        return contentRange;

    }


    private static void checkAndBlock(Session flow, String policyName) {
        if(flow.getShadowFile().isShadowFileClassificationBlocked()){
            blockAndMarkAsBlacklisted(flow, policyName);
        }
    }

    /**
     * Sets the blocked-page failure naming the server host and flags the request as a blacklisted
     * file upload; it runs no classification check itself.
     */
    public static void blockAndMarkAsBlacklisted(Session flow, String policyName) {
        flow.failureReason(CPErrorPageDetails.WEBPAGE_BLOCKED, "Blocked Access to \"" + flow.serverPipeLineCache().getHostAndPort().host() + "\" by CP Policy");
        flow.getFlowRequest().setBlackListedFileUpload(true);

    }


    }

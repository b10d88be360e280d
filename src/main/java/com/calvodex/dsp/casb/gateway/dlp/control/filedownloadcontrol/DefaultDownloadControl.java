/*
 * Decides whether a file download should be blocked. It first drops requests that
 * FlowRequestManager does not treat as valid downloads. It then collects the host, referer and
 * file name into a JSONObject, and DownloadControlUtil matches those values against the policy's
 * action parameters. On a match it blocks through ControlEngine.block, sets status 403 and adds a
 * tag carrying the policy name.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.filedownloadcontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;
import com.calvodex.dsp.casb.wgdata.FlowRequestManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultDownloadControl extends ControlEngine {

    private static final Logger LOGGER = Logger.getLogger(DefaultDownloadControl.class.getName());

    public DefaultDownloadControl() {
    }

    /**
     * The referer may be missing; org.json's put with a null value removes the key, so the matcher
     * later sees no referer at all. A missing ws_host makes toString throw, and checkAndControl
     * catches that and returns false.
     */
    private JSONObject getSessionDownloadDetails(Session flow) {
        JSONObject sessionDownloadDetails=new JSONObject();

        /*domainName ->*/sessionDownloadDetails.put("domainName",flow.get("ws_host").toString());
        /*referer ->*/  sessionDownloadDetails.put("referer",(flow.get("request_headers_referer") != null ? flow.get("request_headers_referer").toString() : null));
        /*fileName  ->*/sessionDownloadDetails.put("fileName",flow.uploadedFileDetails().getFileName());

        return sessionDownloadDetails;
    }

    @Override
    public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory) {
        try {
            if(!FlowRequestManager.isValidDownload(flow.getFlowRequest())){
                LOGGER.log(Level.INFO, "DefaultDownloadControl :: Not a valid download request, Hence not blocked : ws_host : {0}",flow.get("ws_host"));
                return false;
            }
            JSONObject sessionDownloadDetails=getSessionDownloadDetails(flow);

            String policyName;
            // The first matching value wins, so the result is one policy name or null when nothing
            // matched.
            if ((policyName = DownloadControlUtil.actionMatches(actionParamsMap,sessionDownloadDetails)) != null) {
                block(flow, policyName, policyCategory);
                // block itself does not set a status code, so the 403 for a blocked download is
                // set here after block has recorded the failure reason.
                flow.setResponseStatusCode(403);
                flow.tagFilter("_cppolicy_cpblock_"+policyName);
            }

        }catch (Exception ex){
            // Any failure, including a missing ws_host or missing uploaded file details, ends with
            // false and nothing blocked.
            LOGGER.log(Level.INFO, "DefaultDownloadControl :: Exception - {0}", new Object[]{ex.getMessage()});
            return false;
        }
        // True means the check ran to the end, whether or not the download was blocked.
        return true;
    }

}

package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;

/**
 * Runs the shadow_file_upload action on a flow: gives the flow a shadow file (a new one, or the one
 * of an earlier request of the same upload id) and keeps the upload's correlation entry.
 */
public class ShadowFileManager {

    private static final Object CORR_LOCK = new Object();

    public void shadowFileControl(Session flow, ShadowFileUploadActionParams shadowActionParams) {
        String uploadID = shadowActionParams.getUploadId(flow);
        boolean hasUploadID = uploadID != null && !uploadID.isEmpty();
        // A finished or expired upload id is not shadowed again.
        if (hasUploadID && ShadowFileCorrMatcher.isBlackListed(uploadID)) {
            flow.getFlowRequest().setBlackListedFileUpload(true);
            return;
        }

        ShadowFile shadowFile;
        synchronized (CORR_LOCK) {
        if (flow.getShadowFile() == null) {
            ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry corrEntry = hasUploadID ? ShadowFileCorrMatcher.getEntry(shadowActionParams.getGroup(), uploadID) : null;
            if (corrEntry == null) {
                flow.initShadowFile(shadowActionParams);
            } else {
                // A further chunk of the upload: written into the same shadow file, and the result
                // is reported in this request's record.
                flow.getFlowRequest().increaseReqConReadersCount();
                flow.setShadowFile(corrEntry.shadowFile);
                corrEntry.shadowFile.uploadedFileDetails = flow.uploadedFileDetails();
            }
            flow.getShadowFile().initParser();
        }

        shadowFile = flow.getShadowFile();
        if (hasUploadID && !shadowFile.gotUploadId) {
            shadowFile.gotUploadId = true;
            shadowFile.setCorrelationEntry(ShadowFileCorrMatcher.addEntry(shadowActionParams.getGroup(), uploadID, shadowFile));
        }
        }
        ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry corrEntry = shadowFile.getCorrelationEntry();
        if (corrEntry != null) {
            corrEntry.markAccessed();
            corrEntry.readyToMerge = shadowActionParams.isReadyToMerge(flow);
        }
    }
}

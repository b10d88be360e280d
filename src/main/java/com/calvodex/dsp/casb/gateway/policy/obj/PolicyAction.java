/*
 * One configured action of a policy. value parses the action's text into a file-name parser type
 * or a control engine type, depending on the action kind, and setParamsMap supplies its
 * parameters. doAction then applies the action to a Session according to its kind. The same
 * instance is reused for every session that matches its policy, so the shadow-upload state is
 * built once, lazily, under the instance's lock.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.constants.enumeration.CpPolicyCategory;
import com.calvodex.dsp.casb.constants.enumeration.FileNameParserType;
import com.calvodex.dsp.casb.constants.enumeration.PolicyActionEnums;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngineType;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileManager;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyAction {

    private static final Logger POLICY_LOG = Logger.getLogger("PolicyLogger");

    private PolicyActionEnums action = null;
    private String value = null;
    private FileNameParserType fileNameParserType = null;
    private ShadowFileManager shadowFileManager = null;
    private Map<String, String> actionParamsMap = null;
    private ControlEngineType controlEngineType = null;
    /**
     * Used as the category in control checks and block messages until setPolicyCategory changes
     * it.
     */
    private CpPolicyCategory policyCategory = CpPolicyCategory.FILE_UPLOAD_CTRL;
    private ShadowFileUploadActionParams shadowActionParams = null;

    /**
     * Added to a multipart shadow upload's filter tags before the action's own value.
     */
    private static final String DEFAULT_MULTIPART_TAG = "_cpaudit_cpupload_allmultipartuploads";

    public PolicyAction(PolicyActionEnums action) {
        this.action = action;
    }

    public PolicyActionEnums action() {
        return action;
    }

    /**
     * Stores the value in every case, but only the parser and control kinds derive anything from
     * it. If deriving throws, it logs the error and returns null instead of this action.
     */
    public PolicyAction value(String value) {
        this.value = value;
        try {
            switch (action) {

                case PARSE_FILE_NAME:
                    this.fileNameParserType = FileNameParserType.getParserType(value);
                    break;

                case LOGIN_CONTROL:
                case MAIL_CONTROL:
                case MESSAGE_CONTROL:
                case FILE_DOWNLOAD_CONTROL:
                    this.controlEngineType = ControlEngineType.getControlEngineType(value);
                    break;
            }
        } catch (Exception e) {
            POLICY_LOG.log(Level.SEVERE, "Exception while parsing Action Value - {0}", e.getMessage());
            return null;
        }
        return this;
    }
    
    public void setPolicyCategory(CpPolicyCategory policyCategory) {
        this.policyCategory = policyCategory;
    }

    /**
     * Uses the customer policy name without its last character, or the plain policy name when
     * there is none, and prefixes every comma-separated part. For example, "A,B;" becomes
     * "_cppolicy_cpblock_A,_cppolicy_cpblock_B".
     */
    private String getPolicyName(Policy policy) {
        String policyName = policy.customerPolicyName() == null ? policy.policyName() : policy.customerPolicyName().substring(0, policy.customerPolicyName().length() - 1);
        policyName = policyName.replaceAll(",", ",_cppolicy_cpblock_");
        policyName = "_cppolicy_cpblock_" + policyName;
        return policyName;
    }

    public void doAction(Session flow, Policy policy) {
        switch (action) {

            case PARSE_FILE_NAME:
                // A file name is parsed only when none is known yet or the upload has several
                // files; otherwise the existing name is kept.
                if (flow.uploadedFileDetails().getFileName() == null || flow.uploadedFileDetails().isMultiFileUpload()) {
                    fileNameParserType.parser().parse(flow, actionParamsMap);
                    break;
                }
                break;

            case LOGIN_CONTROL:
            case MAIL_CONTROL:
            case MESSAGE_CONTROL:
            case FILE_DOWNLOAD_CONTROL:
                // The engine receives the action's parameter map and the category's display name.
                controlEngineType.engine().checkAndControl(flow, actionParamsMap, policyCategory.getDisplayName());
                break;

            case TAG_REQUEST_AS:
                // For a multipart shadow upload the tags go to its multipart manager, the default
                // tag first; otherwise the value tags the session directly.
                if(flow.getShadowFile() != null && flow.getShadowFile().getShadowActionParams().isMultipart()) {
                    flow.getShadowFile().multipartManager.addFilterTag(DEFAULT_MULTIPART_TAG);
                    flow.getShadowFile().multipartManager.addFilterTag(value);
                } else {
                    flow.tagFilter(value);
                }
                break;

            case TAG_FILE_UPLOAD:
                // Without a shadow file or correlation entry, data is long-term unless the upload
                // is blacklisted; with a correlation entry, it is long-term only when that entry
                // is ready to merge.
                boolean isLongTermData;
                ShadowFile shadowFile = flow.getShadowFile();
                if (shadowFile == null || (shadowFile.getCorrelationEntry() == null)) {
                    if (flow.getFlowRequest().isBlackListedFileUpload()) {
                        isLongTermData = false;
                    } else {
                        isLongTermData = true;
                    }
                } else {
                    if (shadowFile.getCorrelationEntry().readyToMerge) {
                        isLongTermData = true;
                    } else {
                        isLongTermData = false;
                    }
                }
                flow.setIsLongTermData(isLongTermData);
                break;

            case REMOVE_RESPONSE_ENCODING:
                flow.setCanRemoveResponseEncoding(Boolean.TRUE);
                break;

            case TAG_FILE_DOWNLOAD:
                flow.isFileDownload(Boolean.TRUE);
                break;

            case SWITCH_THREAD_GROUP:
                changeSwitcherState(flow);
                break;

            case BLOCK:
                // The error page shows the trimmed policy name, while the session is tagged with
                // the prefixed form from getPolicyName.
                String policyName = policy.customerPolicyName() == null ? policy.policyName() : policy.customerPolicyName().substring(0, policy.customerPolicyName().length() - 1);
                flow.failureReason(CPErrorPageDetails.WEBPAGE_BLOCKED, "Blocked Access to \"" + flow.serverPipeLineCache().getHostAndPort().host() + "\" by Policy : " + policyName + " <br> Policy category : " + policyCategory.getDisplayName());
                flow.tagFilter(getPolicyName(policy));
                flow.setPolicyCategory(policyCategory.getDisplayName());
                break;
                
            case SHADOW_FILE_UPLOAD:
            	ShadowFileManager manager;
            	ShadowFileUploadActionParams params;
            	// Built on the first call with a non-empty parameter map, then kept. Both
            	// references are copied to locals inside the lock so the call below uses a
            	// matching pair without holding the lock.
            	synchronized (this) {
            		if(shadowActionParams == null && actionParamsMap!=null && actionParamsMap.size()!=0) {
            			this.shadowActionParams = ShadowFileUploadActionParams.ShadowActionParamsBuildProcess.defaultConstructor(actionParamsMap, policy);
            			this.shadowFileManager = new ShadowFileManager();
            		}
            		manager = shadowFileManager;
            		params = shadowActionParams;
            	}
            	manager.shadowFileControl(flow, params);
            	break;

            default:
                // Action kinds without a case here are only logged.
                POLICY_LOG.log(Level.INFO, "PolicyAction - doAction - Action : {0} not found!", action);
        }
    }

    /**
     * Moves the client and the server switcher state from NOT_NEEDED to NEEDED independently, and
     * leaves any other state untouched. The second check inside the session lock stops a change
     * made by another thread between the first check and the lock from being overwritten.
     */
    private void changeSwitcherState(Session flow) {
        if (flow.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
            synchronized (flow) {
                if (flow.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
                    flow.serverPipeLineCache().clientSwitcherState(GroupSwitcher.SwitcherState.NEEDED);
                }
            }
        }
        if (flow.serverPipeLineCache().serverSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
            synchronized (flow) {
                if (flow.serverPipeLineCache().serverSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
                    flow.serverPipeLineCache().serverSwitcherState(GroupSwitcher.SwitcherState.NEEDED);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append(action);
        if (value != null) {
            strBldr.append(" : ").append('"').append(value).append('"');
        }
        if (fileNameParserType != null) {
            strBldr.append(" : Parser initialized = ").append(fileNameParserType);
        }
        return strBldr.toString();
    }

    /**
     * Read by the file-name parser and the control engines on every call, but shadow-upload
     * parameters are built from it only once, on that action's first run.
     */
    public void setParamsMap(Map<String, String> actionParamsMap) {
        this.actionParamsMap = actionParamsMap;
    }

}

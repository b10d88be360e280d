/*
 * Base type for all policy checks; subclasses decide whether to block, and block records the
 * outcome on the flow.
 */
package com.calvodex.dsp.casb.gateway.dlp.engine;

import com.calvodex.dsp.casb.constants.enumeration.BlockTags;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.Map;

public abstract class ControlEngine {
    public abstract Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap, String policyCategory);

    /**
     * Adds the policy block tag, sets the blocked-page failure reason (HTML text with a <br>) and
     * stores the category. It sets no status code.
     */
    public void block(Session flow, String policyName, String policy_category) {
        flow.tagFilter(BlockTags.BLOCK_POLICY.tag());
        flow.failureReason(CPErrorPageDetails.WEBPAGE_BLOCKED, "Blocked by Policy : " + policyName + " <br> Policy category : " + policy_category);
        flow.setPolicyCategory(policy_category);
    }

}

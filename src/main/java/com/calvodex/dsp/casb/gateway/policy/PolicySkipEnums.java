/*
 * Maps a policy's name to an extra check that can skip that policy. getSkipOperation finds the
 * enum constant whose name equals the policy name and returns its check; PolicyManager then calls
 * the check with the policies already matched in the request-content phase.
 */
package com.calvodex.dsp.casb.gateway.policy;

import com.calvodex.dsp.casb.constants.enumeration.PolicyActionEnums;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;

import java.util.List;
import java.util.function.BiFunction;

public enum PolicySkipEnums {
    /**
     * Ignores the session and skips when any already-matched policy has a SHADOW_FILE_UPLOAD
     * action.
     */
    allmultipartuploads((flow, policyList) -> skipAllMultipartUploads(policyList));

    private BiFunction<Session, List<Policy>, Boolean> skipCheck;

    PolicySkipEnums(BiFunction<Session, List<Policy>, Boolean> skipCheck){
        this.skipCheck = skipCheck;
    }

    /**
     * The name match is exact and case-sensitive. With no match it returns null, which Policy
     * treats as never skip.
     */
    public static BiFunction<Session, List<Policy>, Boolean> getSkipOperation(Policy policy) {
        for(PolicySkipEnums skipTemplate : PolicySkipEnums.values()) {
            if(skipTemplate.name().equals(policy.policyName())) {
                return skipTemplate.skipCheck;
            }
        }
        return null;
    }

    private static Boolean skipAllMultipartUploads(List<Policy> policyList) {
        for(Policy policy : policyList) {
            if(policy.actionsList().stream().anyMatch((action) -> action.action().equals(PolicyActionEnums.SHADOW_FILE_UPLOAD))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Groups three sets of constant names: kinds of action parameter, the match operations contains,
 * not-contains and regex, and the value names that policy conditions use, many of them paired with
 * a condition-type entry.
 */
package com.calvodex.dsp.casb.gateway.policy;

public enum ActionParams {
	FILENAME_PARAM,
	CX_PARAMS,
	FIXED_PARAMS,
	STARTSWITH,
	ENDSWITH,
	HEADERNAME;
    
    public enum ActionParamsOperation {
        CONTAINS,
        NOT_CONTAINS,
        REGEX;
    }
    
    public enum ActionParamsValueName {
        USERNAME,
        USERNAME_COND_TYPE,
        CUSTOMER_POLICY_NAME,
        CHAT,
        CHAT_COND_TYPE,
        FROM,
        FROM_COND_TYPE,
        TO,
        TO_COND_TYPE,
        BODY,
        BODY_COND_TYPE,
        ATTACHMENT_COND_TYPE,
        CC,
        CC_COND_TYPE,
        BCC,
        BCC_COND_TYPE,
        SUBJECT,
        SUBJECT_COND_TYPE,
        PARAM_COND_TYPE;
    }
}

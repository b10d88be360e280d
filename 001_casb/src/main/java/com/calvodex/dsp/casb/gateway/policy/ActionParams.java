/*
 * Declares constant sets only: parameter kinds for actions, three match operations in
 * ActionParamsOperation, and field and condition-type names in ActionParamsValueName.
 */
package com.calvodex.dsp.casb.gateway.policy;

public enum ActionParams
{
	FILENAME_PARAM, CX_PARAMS, FIXED_PARAMS, STARTSWITH, ENDSWITH, HEADERNAME;

	public static enum ActionParamsOperation
	{
		CONTAINS, NOT_CONTAINS, REGEX;
	}

	public static enum ActionParamsValueName
	{
		USERNAME, USERNAME_COND_TYPE, CUSTOMER_POLICY_NAME, CHAT, CHAT_COND_TYPE, FROM, FROM_COND_TYPE, TO, TO_COND_TYPE, BODY, BODY_COND_TYPE, ATTACHMENT_COND_TYPE, CC, CC_COND_TYPE, BCC, BCC_COND_TYPE,SUBJECT,SUBJECT_COND_TYPE;
	}
}

/*
 * One action of a policy: an action kind, an optional string value and a parameter map. value()
 * stores the string and, depending on the kind, resolves it to a file-name parser type or a
 * control engine type. doAction dispatches on the kind against a Session. For PARSE_FILE_NAME and
 * the three control kinds, value() must succeed before doAction, and setParamsMap supplies the map
 * that the parser or engine receives; otherwise the helper field stays null.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.constants.enumeration.FileNameParserType;
import com.calvodex.dsp.casb.constants.enumeration.PolicyActionEnums;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngineType;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyAction
{

	private static final Logger POLICY_LOG = Logger.getLogger("PolicyLogger");

	private PolicyActionEnums action = null;

	private String value = null;

	/**
	 * Set only by value() for PARSE_FILE_NAME.
	 */
	private FileNameParserType fileNameParserType = null;

	private Map<String, String> actionParamsMap = null;

	/**
	 * Set only by value() for LOGIN_CONTROL, MAIL_CONTROL and MESSAGE_CONTROL.
	 */
	private ControlEngineType controlEngineType = null;

	public PolicyAction(PolicyActionEnums action)
	{
		this.action = action;
	}

	public PolicyActionEnums action()
	{
		return action;
	}

	/**
	 * On any exception from the lookup this returns null instead of this, though the raw value has
	 * already been stored.
	 */
	public PolicyAction value(String value)
	{
		this.value = value;

		try
		{
			switch (action)
			{
				case PARSE_FILE_NAME:
					this.fileNameParserType = FileNameParserType.getParserType(value);
					break;
				case LOGIN_CONTROL:	
				case MAIL_CONTROL:
				case MESSAGE_CONTROL:
					this.controlEngineType=ControlEngineType.getControlEngineType(value);
					break;
				default:
					break;
			}
			return this;
		}
		catch (Exception e)
		{
			POLICY_LOG.log(Level.SEVERE, "Exception while parsing Action Value - {0}", e.getMessage());
			return null;
		}
	}

	/**
	 * Builds the tag for a blocking policy. Example: customerPolicyName "a,b," is cut to "a,b",
	 * each comma gets the prefix after it ("a,_cppolicy_cpblock_b"), and the front prefix then
	 * gives "_cppolicy_cpblock_a,_cppolicy_cpblock_b".
	 */
	private String getPolicyName(Policy policy)
	{
		String policyName = policy.customerPolicyName() == null ? policy.policyName() : policy.customerPolicyName().substring(0, policy.customerPolicyName().length() - 1);
		policyName = policyName.replaceAll(",", ",_cppolicy_cpblock_");
		policyName = "_cppolicy_cpblock_" + policyName;
		return policyName;
	}

	public void doAction(Session flow, Policy policy)
	{
		switch (this.action)
		{
			case PARSE_FILE_NAME:
				// The parser runs when no file name is known yet, or when there are several files.
				// flow.policy() here is the policy that evaluateActions set before calling in.
				if ((flow.uploadedFileDetails().getFileName() == null) || flow.uploadedFileDetails().isMultiFileUpload())
				{
					fileNameParserType.parser().parse(flow, actionParamsMap);
				}
				else if (fileNameParserType.key().contains("content"))
				{
					// file name already known, so content-based checks for this policy are skipped
					flow.removeReqConPolicy(flow.policy().policyId());
					flow.removeRespConPolicy(flow.policy().policyId());
				}
				break;
			case LOGIN_CONTROL:
			case MAIL_CONTROL:
			case MESSAGE_CONTROL:
				controlEngineType.engine().checkAndControl(flow, actionParamsMap);
				break;
			case TAG_REQUEST_AS:
				flow.tagFilter(value);
				break;
			case TAG_FILE_UPLOAD:
				flow.setIsFileUpload(Boolean.TRUE);
				break;
			case TAG_FILE_DOWNLOAD:
					flow.isFileDownload(Boolean.TRUE);
					break;
			case SWITCH_THREAD_GROUP:
				changeSwitcherState(flow);
				break;
			case BLOCK:
				// The name in the message is cut the same way as in getPolicyName but has no
				// prefix, so "Finance," is shown as "Finance".
				String policyName = policy.customerPolicyName() == null ? policy.policyName() : policy.customerPolicyName().substring(0, policy.customerPolicyName().length() - 1);
				flow.failureReason(CPErrorPageDetails.WEBPAGE_BLOCKED, "Blocked Access to \"" + flow.serverPipeLineCache().getHostAndPort().host() + "\" by Policy : " + policyName);
				// The session is tagged with the prefixed form built by getPolicyName.
				flow.tagFilter(getPolicyName(policy));
				break;
			default:
				POLICY_LOG.log(Level.INFO, "PolicyAction - doAction - Action : {0} not found!", this.action);
				break;
		}
	}

	/**
	 * Moves the client and server switcher states each from NOT_NEEDED to NEEDED, and leaves any
	 * other state alone. Each check is repeated under the session's lock so that a concurrent
	 * caller that changed the state in between is not overwritten.
	 */
	private void changeSwitcherState(Session flow)
	{
		if(flow.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)){
			synchronized (flow)
			{
				if(flow.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED))
				{
					flow.serverPipeLineCache().clientSwitcherState(GroupSwitcher.SwitcherState.NEEDED);
				}
			}
		}
		
		if(flow.serverPipeLineCache().serverSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)){
			synchronized (flow)
			{
				if(flow.serverPipeLineCache().serverSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED))
				{
					flow.serverPipeLineCache().serverSwitcherState(GroupSwitcher.SwitcherState.NEEDED);
				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder();
		strBldr.append(this.action);
		if (this.value != null)
		{
			strBldr.append(" : ").append('"').append(this.value).append('"');
		}
		if (this.fileNameParserType != null)
		{
			strBldr.append(" : Parser initialized = ").append(this.fileNameParserType);
		}
		return strBldr.toString();
	}

	/**
	 * Stored as given and passed to the parser or control engine in doAction.
	 */
	public void setParamsMap(Map<String, String> actionParamsMap)
	{
		this.actionParamsMap = actionParamsMap;
	}

}

/*
 * Holds one policy: name, numeric id, ordered actions and at most one Filter per PolicyFilterType
 * in an EnumMap. Each of the four phase evaluators looks up the filter for its phase, and a
 * missing filter counts as a match. PolicyManager therefore calls has() to decide whether a phase
 * applies at all and evaluate*() to decide whether it matched. The name setters and setActionsList
 * return this so calls can be chained.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterType;
import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class Policy
{

	private String policyName = null;

	/**
	 * Stays -1 until setPolicyId is called.
	 */
	private int policyId = -1;

	/**
	 * PolicyAction drops the last character of this name before showing it or tagging with it.
	 */
	private String customerPolicyName = null;

	private List<PolicyAction> actionsList = new ArrayList<>();

	private final EnumMap<PolicyFilterType, Filter> filters = new EnumMap<>(PolicyFilterType.class);

	public int policyId()
	{
		return policyId;
	}

	public void setPolicyId(int policyId)
	{
		this.policyId = policyId;
	}

	public String policyName()
	{
		return policyName;
	}

	public String customerPolicyName()
	{
		return customerPolicyName;
	}

	public Policy setPolicyName(String policyName)
	{
		this.policyName = policyName;
		return this;
	}

	public Policy setCustomerPolicyName(String customerPolicyName)
	{
		this.customerPolicyName = customerPolicyName;
		return this;
	}

	/**
	 * Replaces any filter already stored for the same type.
	 */
	public void setFilter(PolicyFilterType policyFilterType, Filter filter)
	{
		this.filters.put(policyFilterType, filter);
	}

	public Policy setActionsList(List<PolicyAction> actionsList)
	{
		this.actionsList = actionsList;
		return this;
	}

	public List<PolicyAction> actionsList()
	{
		return actionsList;
	}
	
	public boolean has(PolicyFilterType policyFilterType)
	{
		return filters.containsKey(policyFilterType);
	}

	/**
	 * Example: a policy holding only a REQUEST_FILTER returns true from evaluateResponse for any
	 * session.
	 */
	public boolean evaluate(PolicyFilterType policyFilterType, Session flow)
	{
		Filter filter = this.filters.get(policyFilterType);
		if (filter != null)
		{
			return filter.evaluate(flow);
		}
		else
		{
			return true;
		}
	}

	public boolean evaluateRequest(Session flow)
	{
		return this.evaluate(PolicyFilterType.REQUEST_FILTER, flow);
	}

	public boolean evaluateRequestContent(Session flow)
	{
		return this.evaluate(PolicyFilterType.REQUEST_CONTENT_FILTER, flow);
	}

	public boolean evaluateResponse(Session flow)
	{
		return this.evaluate(PolicyFilterType.RESPONSE_FILTER, flow);
	}

	public boolean evaluateResponseContent(Session flow)
	{
		return this.evaluate(PolicyFilterType.RESPONSE_CONTENT_FILTER, flow);
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder();

		strBldr.append("\n------------\n");

		strBldr.append("Policy Name : ").append(policyName);

		strBldr.append("\n");

		strBldr.append("Action : ").append(actionsList);

		strBldr.append("\n");

		// Lists every filter type, printing null for the ones this policy does not have.
		for (PolicyFilterType policyFilterType : PolicyFilterType.values())
		{
			strBldr.append(policyFilterType).append(" -:- ").append(this.filters.get(policyFilterType));
			strBldr.append("\n");
		}

		strBldr.append("\n------------\n");

		return strBldr.toString();
	}

}

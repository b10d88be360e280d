/*
 * Runs the loaded policies against a Session in four phases (request, request content, response,
 * response content), each of which runs the actions of the policies that matched. Policies live in
 * three static maps keyed by id: request-only, response-only and common. reLoadPolicies must fill
 * them before any phase runs, or the loops dereference null. A policy whose header-level filter
 * matches but that also has a content filter is not acted on at once; its id is recorded on the
 * session, and a later phase reads it back and looks it up again in the map named by its
 * PolicyType.
 */
package com.calvodex.dsp.casb.gateway.policy;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterType;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;
import com.calvodex.dsp.casb.gateway.policy.obj.PolicyAction;
import com.calvodex.dsp.casb.gateway.policy.obj.PolicyXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolicyManager
{

	/**
	 * Tags a deferred id with the map it came from: REQ_OR_RESP_ONLY means requestPolicies or
	 * responsePolicies, REQ_AND_RESP_BOTH means commonPolicies.
	 */
	public static enum PolicyType
	{
		REQ_OR_RESP_ONLY, REQ_AND_RESP_BOTH;
	}

	private static Map<Integer, Policy> requestPolicies = null;

	private static Map<Integer, Policy> responsePolicies = null;

	/**
	 * Checked in both directions; only ids that matched during requestPolicy reach the response
	 * phases, through the session's response list.
	 */
	private static Map<Integer, Policy> commonPolicies = null;

	/**
	 * A matching common policy without a request content filter is not acted on here; its id is
	 * only queued for responsePolicy.
	 */
	public static void requestPolicy(Session flow)
	{
		List<Policy> matchedPolicies = new ArrayList<>();
		for (Integer policyID : requestPolicies.keySet())
		{
			Policy policy = requestPolicies.get(policyID);
			boolean result = policy.evaluateRequest(flow);
			if (result)
			{
				if (policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER))
				{
					flow.addReqConPolicy(policyID, PolicyType.REQ_OR_RESP_ONLY);
				}
				else
				{
					matchedPolicies.add(policy);
				}
			}
		}
		// Every common policy is tested on the request, whichever filters it has, because a
		// missing REQUEST_FILTER counts as a match.
		for (Integer policyID : commonPolicies.keySet())
		{
			Policy policy = commonPolicies.get(policyID);
			boolean result = policy.evaluateRequest(flow);
			if (result)
			{
				if (policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER))
				{
					flow.addReqConPolicy(policyID, PolicyType.REQ_AND_RESP_BOTH);
				}
				else
				{
					flow.addRespPolicy(policyID);
				}
			}
		}
		evaluateActions(matchedPolicies, flow);
	}

	/**
	 * Reads back the ids that requestPolicy deferred and assumes each id is still present in its
	 * map; a missing id gives a null policy.
	 */
	public static void requestContentPolicy(Session flow)
	{
		List<Policy> matchedPolicies = new ArrayList<>();
		List<Integer> policyIDs = flow.getReqConPolicies(PolicyType.REQ_OR_RESP_ONLY);
		if (policyIDs != null)
		{
			for (Integer policyID : policyIDs)
			{
				Policy policy = requestPolicies.get(policyID);
				boolean result = policy.evaluateRequestContent(flow);
				if (result)
				{
					matchedPolicies.add(policy);
				}
			}
		}
		policyIDs = flow.getReqConPolicies(PolicyType.REQ_AND_RESP_BOTH);
		if (policyIDs != null)
		{
			for (Integer policyID : policyIDs)
			{
				Policy policy = commonPolicies.get(policyID);
				boolean result = policy.evaluateRequestContent(flow);
				if (result)
				{
					// A common policy that also has a response filter is handed on to
					// responsePolicy rather than acted on now.
					if (policy.has(PolicyFilterType.RESPONSE_FILTER))
					{
						flow.addRespPolicy(policyID);
					}
					else
					{
						matchedPolicies.add(policy);
					}
				}
			}
		}
		evaluateActions(matchedPolicies, flow);
	}

	public static void responsePolicy(Session flow)
	{
		List<Policy> matchedPolicies = new ArrayList<>();
		for (Integer policyID : responsePolicies.keySet())
		{
			Policy policy = responsePolicies.get(policyID);
			boolean result = policy.evaluateResponse(flow);
			if (result)
			{
				if (policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER))
				{
					flow.addRespConPolicy(policyID, PolicyType.REQ_OR_RESP_ONLY);
				}
				else
				{
					matchedPolicies.add(policy);
				}
			}
		}
		// Common policies are not iterated directly here, only the ids queued on this session by
		// the request phases.
		List<Integer> policyIDs = flow.getRespPolicies();
		if (policyIDs != null)
		{
			for (Integer policyID : policyIDs)
			{
				Policy policy = commonPolicies.get(policyID);
				boolean result = policy.evaluateResponse(flow);
				if (result)
				{
					if (policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER))
					{
						flow.addRespConPolicy(policyID, PolicyType.REQ_AND_RESP_BOTH);
					}
					else
					{
						matchedPolicies.add(policy);
					}
				}
			}
		}
		evaluateActions(matchedPolicies, flow);
	}

	/**
	 * The last phase: each policy that matches here has its actions run, with nothing deferred
	 * further.
	 */
	public static void responseContentPolicy(Session flow)
	{
		List<Policy> matchedPolicies = new ArrayList<>();
		List<Integer> policyIDs = flow.getRespConPolicies(PolicyType.REQ_OR_RESP_ONLY);
		if (policyIDs != null)
		{
			for (Integer policyID : policyIDs)
			{
				Policy policy = responsePolicies.get(policyID);
				boolean result = policy.evaluateResponseContent(flow);
				if (result)
				{
					matchedPolicies.add(policy);
				}
			}
		}
		policyIDs = flow.getRespConPolicies(PolicyType.REQ_AND_RESP_BOTH);
		if (policyIDs != null)
		{
			for (Integer policyID : policyIDs)
			{
				Policy policy = commonPolicies.get(policyID);
				boolean result = policy.evaluateResponseContent(flow);
				if (result)
				{
					matchedPolicies.add(policy);
				}
			}
		}
		evaluateActions(matchedPolicies, flow);
	}

	/**
	 * Policies run in list order and each one's actions run in list order. The session's current
	 * policy is set first because actions such as PARSE_FILE_NAME read flow.policy().
	 */
	private static void evaluateActions(List<Policy> matchedPolicies, Session flow)
	{
		for (Policy policy : matchedPolicies)
		{
			flow.setPolicy(policy);
			List<PolicyAction> actionList = policy.actionsList();
			for (PolicyAction action : actionList)
			{
				action.doAction(flow, policy);
			}
		}
	}

	/**
	 * Loads policy2Dir first, then merges policy1Dir into the same map objects, so on an id clash
	 * the policy1Dir entry wins.
	 */
	public static void reLoadPolicies()
	{
		PolicyXmlParser policyXmlParser = new PolicyXmlParser(CasbPath.policy2Dir);
		policyXmlParser.parse();

		commonPolicies = policyXmlParser.getCommonPolicies();
		requestPolicies = policyXmlParser.getRequestPolicies();
		responsePolicies = policyXmlParser.getResponsePolicies();

		// policies from policy1Dir are merged in and replace entries with the same id
		policyXmlParser = new PolicyXmlParser(CasbPath.policy1Dir);
		policyXmlParser.parse();

		commonPolicies.putAll(policyXmlParser.getCommonPolicies());
		requestPolicies.putAll(policyXmlParser.getRequestPolicies());
		responsePolicies.putAll(policyXmlParser.getResponsePolicies());

		// The static counter is reset only after both directories are parsed, so no reset happens
		// between the two parses.
		PolicyXmlParser.policyId = 0;
	}

	private PolicyManager()
	{

	}
}

/*
 * Runs the loaded policies against a Session in four phases, called in this order: requestPolicy,
 * requestContentPolicy, responsePolicy, responseContentPolicy. Policies live in three static maps
 * keyed by policy ID (request-only, response-only and common to both directions); reLoadPolicies
 * fills them and must run before any phase, since they start null. A matching policy that also has
 * a filter for a later phase is not acted on yet: its ID is recorded on the Session, and the later
 * phase reads it back from there. Each phase collects the policies that finally match and runs
 * their actions through evaluateActions.
 */
package com.calvodex.dsp.casb.gateway.policy;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterType;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;
import com.calvodex.dsp.casb.gateway.policy.obj.PolicyAction;
import com.calvodex.dsp.casb.gateway.policy.obj.PolicyXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolicyManager {

    /**
     * Tells the Session which map a deferred ID belongs to: REQ_OR_RESP_ONLY for the request-only
     * or response-only map, REQ_AND_RESP_BOTH for the common map, so later phases look the ID up
     * in the right place.
     */
    public static enum PolicyType {
        REQ_OR_RESP_ONLY,
        REQ_AND_RESP_BOTH;
    }

    /**
     * Maps from policy ID to policy; they stay null until reLoadPolicies assigns them.
     */
    private static Map<Integer, Policy> requestPolicies = null;
    private static Map<Integer, Policy> responsePolicies = null;
    private static Map<Integer, Policy> commonPolicies = null;

    /**
     * A request-only policy whose request filter passes is acted on now, unless it has a
     * request-content filter, in which case it is deferred to requestContentPolicy. A policy with
     * no request filter passes, because Policy.evaluate returns true for a missing filter.
     */
    public static void requestPolicy(Session flow) {
        List<Policy> matchedPolicies = new ArrayList<>();
        for (Integer policyID : requestPolicies.keySet()) {
            Policy policy = requestPolicies.get(policyID);
            boolean result = policy.evaluateRequest(flow);
            if (result) {
                if (policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER)) {
                    flow.addReqConPolicy(policyID, PolicyType.REQ_OR_RESP_ONLY);
                } else {
                    matchedPolicies.add(policy);
                }
            }
        }
        // Common policies never act in this phase: a match is deferred either to the
        // request-content phase or, with no content filter, straight to responsePolicy.
        for (Integer policyID : commonPolicies.keySet()) {
            Policy policy = commonPolicies.get(policyID);
            boolean result = policy.evaluateRequest(flow);
            if (result) {
                if (policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER)) {
                    flow.addReqConPolicy(policyID, PolicyType.REQ_AND_RESP_BOTH);
                } else {
                    flow.addRespPolicy(policyID);
                }
            }
        }
        evaluateActions(matchedPolicies, flow);
    }

    /**
     * Evaluates the request-only and common policies deferred by requestPolicy, and stores each
     * request-only result back into the Session's map so that a later call can reuse it.
     */
    public static void requestContentPolicy(Session flow) {
        List<Policy> matchedPolicies = new ArrayList<>();
        Map<Integer, Boolean> reqConPolicies = flow.getReqConPolicies(PolicyType.REQ_OR_RESP_ONLY);

        if (reqConPolicies != null) {
            for (Map.Entry<Integer, Boolean> reqConPolicy : reqConPolicies.entrySet()) {
                Policy policy = requestPolicies.get(reqConPolicy.getKey());
                // The skip check sees only the policies already matched earlier in this same call,
                // so its outcome depends on iteration order. A skipped policy is neither evaluated
                // nor has its stored result changed.
                if (! policy.skipPolicy(flow, matchedPolicies)) {
                    boolean result;
                    // A limit of -1 means every chunk is searched. With a limit of 3 and a chunk
                    // count of 5, the filter is not run again and the result stored on an earlier
                    // call is reused.
                    if (policy.get_no_of_chunk_to_search() != -1 && flow.get_request_content_obj().getChunkCount() > policy.get_no_of_chunk_to_search()) {
                        result = reqConPolicy.getValue();
                    } else {
                        result = policy.evaluateRequestContent(flow);
                    }
                    reqConPolicy.setValue(result);
                    if (result) {
                        matchedPolicies.add(policy);
                    }
                }
            }
        }

        // Common policies are re-evaluated on every call and their results are not stored. A match
        // that still has a response filter is passed on to responsePolicy; otherwise it is acted
        // on now.
        reqConPolicies = flow.getReqConPolicies(PolicyType.REQ_AND_RESP_BOTH);

        if (reqConPolicies != null) {
            for (Integer policyID : reqConPolicies.keySet()) {
                Policy policy = commonPolicies.get(policyID);
                boolean result = policy.evaluateRequestContent(flow);
                if (result) {
                    if (policy.has(PolicyFilterType.RESPONSE_FILTER)) {
                        flow.addRespPolicy(policyID);
                    } else {
                        matchedPolicies.add(policy);
                    }
                }
            }
        }
        evaluateActions(matchedPolicies, flow);
    }

    /**
     * Response-only policies are evaluated first, then the common policy IDs queued during the
     * request phases. In both groups a match that has a response-content filter is deferred to
     * responseContentPolicy instead of being acted on.
     */
    public static void responsePolicy(Session flow) {
        List<Policy> matchedPolicies = new ArrayList<>();
        for (Integer policyID : responsePolicies.keySet()) {
            Policy policy = responsePolicies.get(policyID);
            boolean result = policy.evaluateResponse(flow);
            if (result) {
                if (policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER)) {
                    flow.addRespConPolicy(policyID, PolicyType.REQ_OR_RESP_ONLY);
                } else {
                    matchedPolicies.add(policy);
                }
            }
        }
        List<Integer> policyIDs = flow.getRespPolicies();

        if (policyIDs != null) {
            for (Integer policyID : policyIDs) {
                Policy policy = commonPolicies.get(policyID);
                boolean result = policy.evaluateResponse(flow);
                if (result) {
                    if (policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER)) {
                        flow.addRespConPolicy(policyID, PolicyType.REQ_AND_RESP_BOTH);
                    } else {
                        matchedPolicies.add(policy);
                    }
                }
            }
        }

        evaluateActions(matchedPolicies, flow);
    }

    /**
     * Works like requestContentPolicy for the response body, including the chunk-limit reuse for
     * response-only policies, but without a skip check. Common policies are evaluated every call
     * and their results are not written back.
     */
    public static void responseContentPolicy(Session flow) {
        List<Policy> matchedPolicies = new ArrayList<>();
        Map<Integer, Boolean> policyIDs = flow.getRespConPolicies(PolicyType.REQ_OR_RESP_ONLY);

        if (policyIDs != null) {
            for (Map.Entry<Integer, Boolean> respConPolicy : policyIDs.entrySet()) {
                Policy policy = responsePolicies.get(respConPolicy.getKey());
                boolean result;
                if ((policy.get_no_of_chunk_to_search() != -1) && (flow.get_response_content_obj().getChunkCount() > policy.get_no_of_chunk_to_search())) {
                    result = respConPolicy.getValue();
                } else {
                    result = policy.evaluateResponseContent(flow);
                }
                respConPolicy.setValue(result);
                if (result) {
                    matchedPolicies.add(policy);
                }
            }
        }
        policyIDs = flow.getRespConPolicies(PolicyType.REQ_AND_RESP_BOTH);

        if (policyIDs != null) {
            for (Map.Entry<Integer, Boolean> respConPolicy : policyIDs.entrySet()) {
                Policy policy = commonPolicies.get(respConPolicy.getKey());
                boolean result = policy.evaluateResponseContent(flow);
                if (result) {
                    matchedPolicies.add(policy);
                }
            }
        }

        evaluateActions(matchedPolicies, flow);
    }

    /**
     * Actions run policy by policy in match order, and within a policy in list order. The
     * Session's current policy is set before each policy's actions run.
     */
    private static void evaluateActions(List<Policy> matchedPolicies, Session flow) {
        for (Policy policy : matchedPolicies) {
            flow.setPolicy(policy);

            List<PolicyAction> actionList = policy.actionsList();
            for (PolicyAction action : actionList) {
                action.doAction(flow, policy);
            }
        }
    }

    /**
     * Loads policy2Dir first, then merges policy1Dir and, when loadDevPolicy is on, the dev
     * directory with putAll, so a later directory's entry replaces an earlier one with the same
     * ID. Afterwards it resets the parser's shared static policyId counter to 0.
     */
    public static void reLoadPolicies() {

        PolicyXmlParser policyXmlParser = new PolicyXmlParser(CasbPath.policy2Dir);
        policyXmlParser.parse();
        commonPolicies = policyXmlParser.getCommonPolicies();
        requestPolicies = policyXmlParser.getRequestPolicies();
        responsePolicies = policyXmlParser.getResponsePolicies();

        policyXmlParser = new PolicyXmlParser(CasbPath.policy1Dir);
        policyXmlParser.parse();
        commonPolicies.putAll(policyXmlParser.getCommonPolicies());
        requestPolicies.putAll(policyXmlParser.getRequestPolicies());
        responsePolicies.putAll(policyXmlParser.getResponsePolicies());

        if(AgentProperty.conf().loadDevPolicy()) {
            policyXmlParser = new PolicyXmlParser(CasbPath.policyDevDir);
            policyXmlParser.parse();
            commonPolicies.putAll(policyXmlParser.getCommonPolicies());
            requestPolicies.putAll(policyXmlParser.getRequestPolicies());
            responsePolicies.putAll(policyXmlParser.getResponsePolicies());
        }
        PolicyXmlParser.policyId = 0;
    }

    /**
     * Holds only static members, so no instances are created.
     */
    private PolicyManager() {
    }
}

/*
 * Holds one policy: its names, ID, ordered actions, an optional filter per phase keyed by
 * PolicyFilterType, a chunk limit and an optional skip check. PolicyManager calls has to decide
 * whether a match must wait for a later phase, and calls the evaluate methods to test each phase.
 * A phase without a filter always evaluates to true. setSkipPolicy looks the check up by name, so
 * it must be called after setPolicyName.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterType;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.PolicySkipEnums;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiFunction;

public class Policy {

    private String policyName = null;
    private int policyId = -1;
    private String customerPolicyName = null;
    private List<PolicyAction> actionsList = new ArrayList<>();
    /**
     * -1 means no chunk limit; any other value is compared against the content chunk count in
     * PolicyManager.
     */
    private Integer no_of_chunk_to_search = -1;
    private BiFunction<Session, List<Policy>, Boolean> skipPolicy;

    /**
     * Holds at most one filter per phase, and a later setFilter for the same type replaces the
     * earlier one.
     */
    private final EnumMap<PolicyFilterType, Filter> filters = new EnumMap<>(PolicyFilterType.class);

    public int policyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public String policyName() {
        return policyName;
    }

    public String customerPolicyName() {
        return customerPolicyName;
    }

    public Policy setPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public Policy setCustomerPolicyName(String customerPolicyName) {
        this.customerPolicyName = customerPolicyName;
        return this;
    }

    public void setFilter(PolicyFilterType policyFilterType, Filter filter) {
        this.filters.put(policyFilterType, filter);
    }

    public Policy setActionsList(List<PolicyAction> actionsList) {
        this.actionsList = actionsList;
        return this;
    }

    public List<PolicyAction> actionsList() {
        return actionsList;
    }

    public boolean has(PolicyFilterType policyFilterType) {
        return filters.containsKey(policyFilterType);
    }

    /**
     * A missing filter counts as a match: a policy with only a REQUEST_FILTER returns true from
     * evaluateResponse.
     */
    public boolean evaluate(PolicyFilterType policyFilterType, Session flow) {
        Filter filter = filters.get(policyFilterType);
        if (filter != null) {
            return filter.evaluate(flow);
        }
        return Boolean.TRUE;
    }

    public boolean evaluateRequest(Session flow) {
        return evaluate(PolicyFilterType.REQUEST_FILTER, flow);
    }

    public boolean evaluateRequestContent(Session flow) {
        return evaluate(PolicyFilterType.REQUEST_CONTENT_FILTER, flow);
    }

    public boolean evaluateResponse(Session flow) {
        return evaluate(PolicyFilterType.RESPONSE_FILTER, flow);
    }

    public boolean evaluateResponseContent(Session flow) {
        return evaluate(PolicyFilterType.RESPONSE_CONTENT_FILTER, flow);
    }

    public int get_no_of_chunk_to_search() {
        return no_of_chunk_to_search;
    }

    public void set_no_of_chunk_to_search(Integer no_of_chunk_to_search) {
        this.no_of_chunk_to_search = no_of_chunk_to_search;
    }

    /**
     * With no skip check assigned it answers false, so the policy is evaluated normally.
     */
    public Boolean skipPolicy(Session flow, List<Policy> policyList) {
        return skipPolicy == null? false : skipPolicy.apply(flow, policyList);
    }

    public void setSkipPolicy() {
        this.skipPolicy = PolicySkipEnums.getSkipOperation(this);
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("\n------------\n");
        strBldr.append("Policy Name : ").append(policyName);
        strBldr.append("\n");
        strBldr.append("Action : ").append(actionsList);
        strBldr.append("\n");

        // Prints every filter type, including those with no filter set, which show as null.
        for (PolicyFilterType policyFilterType : PolicyFilterType.values()) {
            strBldr.append(policyFilterType).append(" -:- ").append(filters.get(policyFilterType));
            strBldr.append("\n");
        }

        strBldr.append("\n------------\n");
        return strBldr.toString();
    }
}

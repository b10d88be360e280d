/*
 * Loads policy definitions from the XML files in a directory and sorts them into request, response
 * and common lists. parse() resets the three lists. For each regular file whose name starts with
 * the policy prefix, it calls the inherited parse(String), which yields a map from node name to
 * nodes holding ATTRIBUTES and SUB_NODE entries, and convertToPolicy turns each policy node into a
 * Policy through parseToPolicyObj. Filters are built recursively: direct nodes become string or
 * long comparisons, group nodes combine their children with the group's condition, and the top
 * level is joined with AND. The getters return null until parse() has run.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.PolicyActionEnums;
import com.calvodex.dsp.casb.constants.enumeration.PolicyConfKey;
import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterOperationType;
import com.calvodex.dsp.casb.constants.enumeration.PolicyFilterType;
import com.calvodex.dsp.casb.gateway.dlp.DLPManager;
import com.calvodex.dsp.casb.gateway.filter.FilterXmlParser;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;
import com.calvodex.dsp.casb.gateway.utils.operators.LONG_OPERATORS;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyXmlParser extends FilterXmlParser {

    private static final Logger POLICY_LOG = Logger.getLogger("PolicyLogger");
    /**
     * Policies with a request filter but no response filter.
     */
    private List<Policy> requestPolicies = null;
    /**
     * Policies with a response filter but no request filter.
     */
    private List<Policy> responsePolicies = null;
    /**
     * Policies with both a request and a response filter.
     */
    private List<Policy> commonPolicies = null;

    public PolicyXmlParser() {
        this(CasbPath.policyDir);
    }

    public PolicyXmlParser(String path) {
        super(path);
    }

    public List<Policy> getRequestPolicies() {
        return requestPolicies;
    }

    public List<Policy> getResponsePolicies() {
        return responsePolicies;
    }

    public List<Policy> getCommonPolicies() {
        return commonPolicies;
    }

    /**
     * Collects the ACTION_PARAM child nodes of an action into name-to-value pairs; with no such
     * children the map is empty, and a repeated name keeps the value of its last node.
     */
    private Map<String, String> getActionParams(Map<String, List<EnumMap<XMLParserKey, Object>>> actionParamsMap)
            throws Exception {
        Map<String, String> paramsMap = new HashMap<>();
        List<EnumMap<XMLParserKey, Object>> actionParams = actionParamsMap.get(PolicyConfKey.ACTION_PARAM.key());
        if (actionParams != null) {
            for (EnumMap<XMLParserKey, Object> actionParamNode : actionParams) {
                Map<String, String> attributeMap = (Map<String, String>) actionParamNode.get(XMLParserKey.ATTRIBUTES);
                String key = attributeMap.get(PolicyConfKey.NAME.key());
                String value = attributeMap.get(PolicyConfKey.VALUE.key());
                paramsMap.put(key, value);
            }
        }
        return paramsMap;
    }

    /**
     * Builds one policy's actions in document order, each from its NAME attribute, an optional
     * VALUE attribute and its parameter map.
     */
    private List<PolicyAction> getActions(String policyName, Map<String, List<EnumMap<XMLParserKey, Object>>> actionMap) throws Exception {
        List<PolicyAction> actionsList = new ArrayList<>();
        List<EnumMap<XMLParserKey, Object>> actions = actionMap.get(PolicyConfKey.ACTION.key());
        // Fetched once before the loop, and checked only after all configured actions have been
        // added.
        Set<String> fileUploadBlockPolicies = DLPManager.fileUploadBlockPolicies();
        for (EnumMap<XMLParserKey, Object> actionNode : actions) {
            Map<String, String> attributeMap = (Map<String, String>) actionNode.get(XMLParserKey.ATTRIBUTES);
            String name = attributeMap.get(PolicyConfKey.NAME.key());
            PolicyActionEnums action = PolicyActionEnums.getAction(name);
            // An unknown action name aborts the whole policy, and convertToPolicy lets the
            // exception end the rest of its file.
            if (action == null) {
                throw new IllegalArgumentException("Illegal Policy Action detected");
            }
            PolicyAction policyAction = new PolicyAction(action);
            if (attributeMap.containsKey(PolicyConfKey.VALUE.key())) {
                policyAction.value(attributeMap.get(PolicyConfKey.VALUE.key()));
            }
            Map<String, List<EnumMap<XMLParserKey, Object>>> subnodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) actionNode.get(XMLParserKey.SUB_NODE);
            Map<String, String> actionParamsMap = getActionParams(subnodes);
            policyAction.setParamsMap(actionParamsMap);
            // SWITCH_THREAD_GROUP actions are left out when the agent's debug flag for skipping
            // the event loop is set; every other action is kept.
            if(action.equals(PolicyActionEnums.SWITCH_THREAD_GROUP)) {
                if(!AgentProperty.cpDebugSkipEventLoop()) {
                    actionsList.add(policyAction);
                }
            }else {
                actionsList.add(policyAction);
            }
        }
        // Policies named in the DLP file-upload block set get an extra BLOCK action after their
        // configured ones, so in that case BLOCK is always last.
        if (fileUploadBlockPolicies.contains(policyName)) {
            PolicyActionEnums action = PolicyActionEnums.getAction(PolicyActionEnums.BLOCK.name());
            PolicyAction policyAction = new PolicyAction(action);
            actionsList.add(policyAction);
            return actionsList;
        }
        return actionsList;
    }

    /**
     * Collapses a filter list: an empty list yields null, one filter is returned unwrapped, and
     * two or more are wrapped in a GroupFilter with the given operator, so [f1] gives f1 while
     * [f1, f2] with OR gives a GroupFilter of both.
     */
    @Override
    public Filter getGroupFilter(List<Filter> filters, BOOLEAN_OPERATORS operator) {
        Filter filter = null;
        if (!filters.isEmpty()) {
            filter = filters.get(0);
            if (filters.size() > 1) {
                filter = new GroupFilter(filters.toArray(new Filter[0]), operator);
            }
        }
        return filter;
    }

    /**
     * Turns each group node into exactly one filter, reading its CONDITION attribute as the
     * operator and recursing into nested GROUP nodes.
     */
    @Override
    protected List<Filter> getGroupFilter(List<EnumMap<XMLParserKey, Object>> groupList) throws Exception {
        List<Filter> groupFilters = new ArrayList<>();
        for (EnumMap<XMLParserKey, Object> groupMap : groupList) {
            List<Filter> filterList = new ArrayList<>();
            Map<String, String> attributeMap = (Map<String, String>) groupMap.get(XMLParserKey.ATTRIBUTES);
            String conditionStr = attributeMap.get(PolicyConfKey.CONDITION.key());
            BOOLEAN_OPERATORS groupOperator = BOOLEAN_OPERATORS.fromOperatorName(conditionStr);
            Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) groupMap.get(XMLParserKey.SUB_NODE);
            Set<String> keySet = subNodes.keySet();
            // Children are gathered in the key order of the sub-node map, direct ones through
            // getDirectFilter and nested groups through this method; other keys add nothing.
            for (String key : keySet) {
                switch (PolicyConfKey.getKey(key)) {
                    case DIRECT:
                        List<Filter> dFilters = getDirectFilter(subNodes.get(key));
                        filterList.addAll(dFilters);
                        break;
                    case GROUP:
                        List<Filter> gFilters = getGroupFilter(subNodes.get(key));
                        filterList.addAll(gFilters);
                        break;
                }
            }
            groupFilters.add(getGroupFilter(filterList, groupOperator));
        }
        return groupFilters;
    }

    /**
     * Builds one leaf comparison per direct node from its OPERATION_TYPE, FIELDNAME, OPERATION and
     * FIELDVALUE attributes. STRING selects a StringDirectFilter with a string operator, and LONG
     * selects a LongDirectFilter with a long operator; both receive the field value as text.
     */
    @Override
    protected List<Filter> getDirectFilter(List<EnumMap<XMLParserKey, Object>> directList) throws Exception {
        List<Filter> directFilters = new ArrayList<>();
        for (EnumMap<XMLParserKey, Object> directMap : directList) {
            Map<String, String> attributeMap = (Map<String, String>) directMap.get(XMLParserKey.ATTRIBUTES);
            String operationType = attributeMap.get(PolicyConfKey.OPERATION_TYPE.key());
            String fieldName = attributeMap.get(PolicyConfKey.FIELDNAME.key());
            String operator_method_name = attributeMap.get(PolicyConfKey.OPERATION.key());
            String fieldValue = attributeMap.get(PolicyConfKey.FIELDVALUE.key());
            Filter filter = null;
            switch (PolicyFilterOperationType.getKey(operationType)) {
                case STRING:
                    filter = new StringDirectFilter(fieldName, STRING_OPERATORS.getStrOperator(operator_method_name),
                            fieldValue);
                    break;
                case LONG:
                    filter = new LongDirectFilter(fieldName, LONG_OPERATORS.getLongOperator(operator_method_name),
                            fieldValue);
                    break;
            }
            directFilters.add(filter);
        }
        return directFilters;
    }

    /**
     * Handles one filter section: all DIRECT and GROUP entries at this level are gathered and
     * joined with AND, so two top-level direct conditions must both hold; with no entries it
     * returns null.
     */
    @Override
    public Filter parserFilter(Map<String, List<EnumMap<XMLParserKey, Object>>> filteMap) throws Exception {
        Set<String> keySet = filteMap.keySet();
        List<Filter> filterList = new ArrayList<>();
        for (String key : keySet) {
            switch (PolicyConfKey.getKey(key)) {
                case DIRECT:
                    List<Filter> dFilters = getDirectFilter(filteMap.get(key));
                    filterList.addAll(dFilters);
                    break;
                case GROUP:
                    List<Filter> gFilters = getGroupFilter(filteMap.get(key));
                    filterList.addAll(gFilters);
                    break;
            }
        }

        Filter finalFilter = null;
        if (!filterList.isEmpty()) {
            finalFilter = getGroupFilter(filterList, BOOLEAN_OPERATORS.AND);
        }
        return finalFilter;
    }

    /**
     * Reads the policy's NAME, its optional CUSTOMER_POLICY_NAME attribute, one filter for each
     * PolicyFilterType present, and its actions.
     */
    private Policy parseToPolicyObj(EnumMap<XMLParserKey, Object> policyMap) throws Exception {
        Policy policy = new Policy();
        Map<String, String> attributeMap = (Map<String, String>) policyMap.get(XMLParserKey.ATTRIBUTES);
        String policyName = attributeMap.get(PolicyConfKey.NAME.key());
        policy.setPolicyName(policyName);
        if(attributeMap.containsKey(PolicyConfKey.CUSTOMER_POLICY_NAME.key())) {
            String customerPolicyName = attributeMap.get(PolicyConfKey.CUSTOMER_POLICY_NAME.key());
            policy.setCustomerPolicyName(customerPolicyName);
        }
        
        Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) policyMap.get(XMLParserKey.SUB_NODE);
        
        // Only the first node of each filter type is used, and its children, not the node itself,
        // are passed to parserFilter.
        for (PolicyFilterType policyFilterType : PolicyFilterType.values()) {
            if (subNodes.containsKey(policyFilterType.filterType())) {
                Object subNodeObj = subNodes.get(policyFilterType.filterType()).get(0).get(XMLParserKey.SUB_NODE);
                Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = (Map<String, List<EnumMap<XMLParserKey, Object>>>) subNodeObj;
                Filter filter = parserFilter(subNodeMap);
                policy.setFilter(policyFilterType, filter);
            }
        }
        // Actions come from the first ACTIONS_LIST node, and the policy name is passed on so
        // getActions can check it against the DLP block set.
        Object subNodeObj = subNodes.get(PolicyConfKey.ACTIONS_LIST.key()).get(0).get(XMLParserKey.SUB_NODE);
        Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = (Map<String, List<EnumMap<XMLParserKey, Object>>>) subNodeObj;
        List<PolicyAction> actionsList = getActions(policyName, subNodeMap);
        policy.setActionsList(actionsList);
        return policy;
    }

    /**
     * Converts every POLICY node in one parsed file and files each policy by the filters it has:
     * request and response both go to common, request alone to request, response alone to
     * response, and a policy with neither goes to no list.
     */
    private void convertToPolicy(Map<String, List<EnumMap<XMLParserKey, Object>>> map) throws Exception {
        if (map.containsKey(PolicyConfKey.POLICY.key())) {
            List<EnumMap<XMLParserKey, Object>> policyList = map.get(PolicyConfKey.POLICY.key());
            for (EnumMap<XMLParserKey, Object> policyMap : policyList) {
                Policy policy = parseToPolicyObj(policyMap);
                // A content filter is accepted only alongside the matching plain filter; a
                // REQUEST_CONTENT_FILTER without a REQUEST_FILTER throws, which stops this file
                // while policies already added from it stay in the lists.
                if (!policy.has(PolicyFilterType.REQUEST_FILTER) && policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER)) {
                    throw new Exception("Invalid Policy Configuration");
                }
                if (!policy.has(PolicyFilterType.RESPONSE_FILTER) && policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER)) {
                    throw new Exception("Invalid Policy Configuration");
                }
                if (policy.has(PolicyFilterType.REQUEST_FILTER) && policy.has(PolicyFilterType.RESPONSE_FILTER)) {
                    commonPolicies.add(policy);
                } else if (policy.has(PolicyFilterType.REQUEST_FILTER)) {
                    requestPolicies.add(policy);
                } else if (policy.has(PolicyFilterType.RESPONSE_FILTER)) {
                    responsePolicies.add(policy);
                }
            }
        }
    }

    /**
     * Rebuilds all three lists from scratch on each call and returns this, so a getter can be
     * chained.
     */
    @Override
    public XmlParser parse() {
        commonPolicies = new ArrayList();
        requestPolicies = new ArrayList();
        responsePolicies = new ArrayList();
        File dirs = new File(getPath());
        // listFiles returns null when the path is not a readable directory, and the loop guard
        // then leaves all lists empty; subdirectories are skipped.
        File[] files = dirs.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().startsWith(CasbPath.policyXmlPrefix)) {
                    POLICY_LOG.log(Level.INFO, "Opening Policy File : {0} ", files[i].getName());
                    // Failures are caught and logged per file, so one bad file does not stop the
                    // other files from loading.
                    try {
                        Map<String, List<EnumMap<XMLParserKey, Object>>> map = parse(files[i].getCanonicalPath());
                        convertToPolicy(map);
                        POLICY_LOG.log(Level.FINE, "Policy File Content : {0} ", map);
                    } catch (Exception ex) {
                        POLICY_LOG.log(Level.SEVERE, "Exception while parsing policies", ex);
                    }
                }
            }
        }
        POLICY_LOG.log(Level.INFO, "Final Parsed Common Policies : {0} ", commonPolicies);
        POLICY_LOG.log(Level.INFO, "Final Parsed Request Policies : {0} ", requestPolicies);
        POLICY_LOG.log(Level.INFO, "Final Parsed Response Policies : {0} ", responsePolicies);
        return this;
    }
}

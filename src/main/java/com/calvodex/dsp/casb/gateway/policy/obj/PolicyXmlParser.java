/*
 * Loads every policy XML file in one directory into Policy objects and sorts them by whether they
 * carry a request filter, a response filter, or both. parse() resets the three result maps, moves
 * policy-other.xml to the end, and passes each file whose name starts with the policy prefix to
 * convertToPolicy. convertToPolicy moves the "allmultipartuploads" policy to the back, builds each
 * Policy through parseToPolicyObj, numbers it from the static policyId counter and files it into
 * one of the maps. Filters are built recursively: top-level direct and group nodes are joined with
 * AND, and each group joins its children with its own condition. A policy that throws is logged
 * and skipped, and a file that throws is logged while the remaining files still load.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CpPolicyCategory;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyXmlParser extends FilterXmlParser {
	private static final Logger POLICY_LOG = Logger.getLogger("PolicyLogger");

	/**
	 * Keyed by policyId; null until parse() runs, so the getters return null before the first
	 * parse.
	 */
	private Map<Integer, Policy> requestPolicies = null;
	private Map<Integer, Policy> responsePolicies = null;
	private Map<Integer, Policy> commonPolicies = null;

	/**
	 * initializer for PolicyXmlParser
	 * @param path
	 * path to policy xml dir
	 */
	public PolicyXmlParser(String path) {
		super(path);
	}

	public Map<Integer, Policy> getRequestPolicies() {
		return requestPolicies;
	}

	public Map<Integer, Policy> getResponsePolicies() {
		return responsePolicies;
	}

	public Map<Integer, Policy> getCommonPolicies() {
		return commonPolicies;
	}

	/**
	 * Collects the name/value attribute pair of each action-param subnode; a repeated name
	 * overwrites the earlier value, and no param nodes gives an empty map.
	 */
	private Map<String, String> getActionParams(Map<String, List<EnumMap<XMLParserKey, Object>>> actionParamsMap)
			throws Exception {
		Map<String, String> paramsMap = new HashMap<String, String>();

		List<EnumMap<XMLParserKey, Object>> actionParams = actionParamsMap.get(PolicyConfKey.ACTION_PARAM.key());

		if (actionParams != null) {
			for (EnumMap<XMLParserKey, Object> actionParamNode : actionParams) {
				Map<String, String> attributeMap = (Map<String, String>) actionParamNode
						.get(XMLParserKey.ATTRIBUTES);
				String key = attributeMap.get(PolicyConfKey.NAME.key());
				String value = attributeMap.get(PolicyConfKey.VALUE.key());
				paramsMap.put(key, value);
			}
		}
		return paramsMap;
	}

	/**
	 * Disabled or unknown actions are skipped, so the list can be shorter than the XML, or empty.
	 * Policies listed by DLPManager as file-upload blocks get an extra BLOCK after their configured
	 * actions.
	 */
	private List<PolicyAction> getActions(String policyName, CpPolicyCategory policyCategory, Map<String, List<EnumMap<XMLParserKey, Object>>> actionMap) throws Exception {
		List<PolicyAction> actionsList = new ArrayList<PolicyAction>();

		List<EnumMap<XMLParserKey, Object>> actions = actionMap.get(PolicyConfKey.ACTION.key());

		for (EnumMap<XMLParserKey, Object> actionNode : actions) {
			Map<String, String> attributeMap = (Map<String, String>) actionNode.get(XMLParserKey.ATTRIBUTES);

			// if the action is not enabled, ignore the same.
			if (attributeMap.containsKey(PolicyConfKey.IS_ENABLED.key())) {
				Boolean isEnabled = Boolean.parseBoolean(attributeMap.get(PolicyConfKey.IS_ENABLED.key()));
				if (!isEnabled) {
					continue;
				}
			}

			String name = attributeMap.get(PolicyConfKey.NAME.key());

			PolicyActionEnums action = PolicyActionEnums.getAction(name);

			if (action != null) {
				PolicyAction policyAction = new PolicyAction(action);

				// value() can return null for a value it does not accept, which the null check
				// below logs as an invalid action value.
				if (attributeMap.containsKey(PolicyConfKey.VALUE.key())) {
					policyAction = policyAction.value(attributeMap.get(PolicyConfKey.VALUE.key()));
				}

				if (policyAction != null) {

					Map<String, List<EnumMap<XMLParserKey, Object>>> subnodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) actionNode
							.get(XMLParserKey.SUB_NODE);

					Map<String, String> actionParamsMap = getActionParams(subnodes);

					policyAction.setParamsMap(actionParamsMap);
					if (policyCategory != null) {
						policyAction.setPolicyCategory(policyCategory);
					}

					if (action.equals(PolicyActionEnums.SWITCH_THREAD_GROUP)) {
						//Skip if debug mode is on
						if(!AgentProperty.conf().cpDebugSkipEventLoop()) {
							actionsList.add(policyAction);
						}
					} else {
						actionsList.add(policyAction);
					}

				} else {
					POLICY_LOG.log(Level.INFO, "Invalid ActionValue found - {0}", attributeMap.get(PolicyConfKey.VALUE.key()));
				}
			} else {
				POLICY_LOG.log(Level.INFO, "Invalid Action found - {0}", name);
			}
		}
		// Sorting happens before the file-upload BLOCK is appended, so that extra BLOCK stays last
		// whatever order sort produces.
		PolicyActionEnums.sort(actionsList);
		if (DLPManager.fileUploadBlockPolicies().contains(policyName)) {
			actionsList.add(new PolicyAction(PolicyActionEnums.BLOCK));
		}
		return actionsList;
	}

	/**
	 * An empty list gives null, a single filter is returned unwrapped, and two or more are wrapped
	 * in one GroupFilter using the given operator.
	 */
	@Override
	public Filter getGroupFilter(List<Filter> filters, BOOLEAN_OPERATORS operator) {
		Filter filter = null;

		if (!filters.isEmpty()) {
			filter = filters.get(0);
			if (filters.size() > 1) {
				filter = new GroupFilter(filters.toArray(new Filter[] {}), operator);
			}
		}

		return filter;

	}

	/**
	 * Each group node adds exactly one entry to the result; nested GROUP nodes recurse, keys other
	 * than DIRECT or GROUP are ignored, and a group with no child filters adds null.
	 */
	@Override
	protected List<Filter> getGroupFilter(List<EnumMap<XMLParserKey, Object>> groupList) throws Exception {

		List<Filter> groupFilters = new ArrayList<Filter>();
		for (EnumMap<XMLParserKey, Object> groupMap : groupList) {
			List<Filter> filterList = new ArrayList<Filter>();

			Map<String, String> attributeMap = (Map<String, String>) groupMap.get(XMLParserKey.ATTRIBUTES);
			String conditionStr = attributeMap.get(PolicyConfKey.CONDITION.key());

			// The group's condition attribute picks the operator that joins this group's children.
			BOOLEAN_OPERATORS groupOperator = BOOLEAN_OPERATORS.fromOperatorName(conditionStr);

			Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) groupMap
					.get(XMLParserKey.SUB_NODE);
			Set<String> keySet = subNodes.keySet();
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
				default:
					break;
				}
			}
			groupFilters.add(getGroupFilter(filterList, groupOperator));
		}

		return groupFilters;
	}

	@Override
	protected List<Filter> getDirectFilter(List<EnumMap<XMLParserKey, Object>> directList) throws Exception {

		List<Filter> directFilters = new ArrayList<Filter>();

		// Each direct node adds one entry; STRING and LONG operation types choose the filter
		// class, any other type leaves the entry null, and isNullAllowed is false unless the
		// attribute says otherwise.
		for (EnumMap<XMLParserKey, Object> directMap : directList) {
			Map<String, String> attributeMap = (Map<String, String>) directMap.get(XMLParserKey.ATTRIBUTES);

			String operationType = attributeMap.get(PolicyConfKey.OPERATION_TYPE.key());
			String fieldName = attributeMap.get(PolicyConfKey.FIELDNAME.key());
			String operator_method_name = attributeMap.get(PolicyConfKey.OPERATION.key());
			String fieldValue = attributeMap.get(PolicyConfKey.FIELDVALUE.key());
			Boolean isNullAllowed = false;
			if (attributeMap.containsKey(PolicyConfKey.IS_NULL_ALLOWED.key())) {
				isNullAllowed = Boolean.parseBoolean(attributeMap.get(PolicyConfKey.IS_NULL_ALLOWED.key()));
			}

			Filter filter = null;
			switch (PolicyFilterOperationType.getKey(operationType)) {
			case STRING:
				filter = new StringDirectFilter(fieldName, STRING_OPERATORS.getStrOperator(operator_method_name),
						fieldValue, isNullAllowed);

				break;
			case LONG:
				filter = new LongDirectFilter(fieldName, LONG_OPERATORS.getLongOperator(operator_method_name),
						fieldValue, isNullAllowed);
				break;
			default:
				break;
			}

			directFilters.add(filter);
		}

		return directFilters;
	}

	@Override
	public Filter parserFilter(Map<String, List<EnumMap<XMLParserKey, Object>>> filteMap) throws Exception {
		Set<String> keySet = filteMap.keySet();

		List<Filter> filterList = new ArrayList<Filter>();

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
			default:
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
	 * Builds one Policy from a policy node: name and optional attributes first, then one filter
	 * per filter type present, then the required actions list.
	 */
	private Policy parseToPolicyObj(EnumMap<XMLParserKey, Object> policyMap) throws Exception {
		Policy policy = new Policy();
		Map<String, String> attributeMap = (Map<String, String>) policyMap.get(XMLParserKey.ATTRIBUTES);
		String policyName = attributeMap.get(PolicyConfKey.NAME.key());
		policy.setPolicyName(policyName);
		policy.setSkipPolicy();
		if (attributeMap.containsKey(PolicyConfKey.NO_OF_CHUNK_TO_SEARCH.key())) {
			// Integer.parseInt throws on non-numeric text, which aborts this policy and is caught
			// in convertToPolicy.
			policy.set_no_of_chunk_to_search(Integer.parseInt(attributeMap.get(PolicyConfKey.NO_OF_CHUNK_TO_SEARCH.key())));
		}

		if (attributeMap.containsKey(PolicyConfKey.CUSTOMER_POLICY_NAME.key())) {
			String customerPolicyName = attributeMap.get(PolicyConfKey.CUSTOMER_POLICY_NAME.key());
			policy.setCustomerPolicyName(customerPolicyName);
		}
		
		Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) policyMap
				.get(XMLParserKey.SUB_NODE);

		for (PolicyFilterType policyFilterType : PolicyFilterType.values()) {
			if (subNodes.containsKey(policyFilterType.filterType())) {
				// Only the first node for each filter type is read; any further nodes with the
				// same tag are ignored.
				Object subNodeObj = subNodes.get(policyFilterType.filterType()).get(0).get(XMLParserKey.SUB_NODE);

				Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = (Map<String, List<EnumMap<XMLParserKey, Object>>>) subNodeObj;

				Filter filter = parserFilter(subNodeMap);
				policy.setFilter(policyFilterType, filter);
			}
		}

		// The actions-list node must exist; if it is absent, get() returns null and the resulting
		// exception makes convertToPolicy skip the policy.
		Object subNodeObj = subNodes.get(PolicyConfKey.ACTIONS_LIST.key()).get(0).get(XMLParserKey.SUB_NODE);

		Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = (Map<String, List<EnumMap<XMLParserKey, Object>>>) subNodeObj;

		List<PolicyAction> actionsList = getActions(policyName,
				CpPolicyCategory.getPolicyCategoryEnum(attributeMap.get(PolicyConfKey.POLICY_CATEGORY.key())), subNodeMap);
		policy.setActionsList(actionsList);

		return policy;
	}

	/**
	 * Shared by all instances and never reset, so ids keep rising across repeated parse() calls.
	 */
	public static int policyId = 0;

	private void convertToPolicy(Map<String, List<EnumMap<XMLParserKey, Object>>> map) throws Exception {
		if (map.containsKey(PolicyConfKey.POLICY.key())) {

			List<EnumMap<XMLParserKey, Object>> policyList = map.get(PolicyConfKey.POLICY.key());
			
			//Multi parts Policy should be executed in the end.
			//so bring the multipart policy to bottom of the list
			policyList = bringMultipartPolicyToBack(policyList);

			for (EnumMap<XMLParserKey, Object> policyMap : policyList) {
				try {
					Policy policy = parseToPolicyObj(policyMap);
					// The id is taken before validation, so a rejected policy still uses up a
					// number: if the second policy fails, the third gets id 3.
					policy.setPolicyId(++policyId);

					// Validate Filter used for Request policy
					if (!policy.has(PolicyFilterType.REQUEST_FILTER)
							&& policy.has(PolicyFilterType.REQUEST_CONTENT_FILTER)) {
						throw new Exception("Invalid Policy Configuration");
					}

					// Validate Filter used for Response policy
					if (!policy.has(PolicyFilterType.RESPONSE_FILTER)
							&& policy.has(PolicyFilterType.RESPONSE_CONTENT_FILTER)) {
						throw new Exception("Invalid Policy Configuration");
					}

					// Both request and response filters place the policy in commonPolicies; a
					// policy with neither is numbered but stored in no map.
					if (policy.has(PolicyFilterType.REQUEST_FILTER) && policy.has(PolicyFilterType.RESPONSE_FILTER)) {
						commonPolicies.put(policyId, policy);
					} else if (policy.has(PolicyFilterType.REQUEST_FILTER)) {
						requestPolicies.put(policyId, policy);
					} else if (policy.has(PolicyFilterType.RESPONSE_FILTER)) {
						responsePolicies.put(policyId, policy);
					}

				} catch (Exception e) {
					POLICY_LOG.log(Level.INFO,
							"PolicyXmlParser - convertToPolicy - Exception while parsing xml to object");
					e.printStackTrace();
				}
			}
		}
	}
	
	//Multi parts Policy should be executed in the end.
	//so bring the multipart policy to bottom of the list
	private List<EnumMap<XMLParserKey, Object>> bringMultipartPolicyToBack(List<EnumMap<XMLParserKey, Object>> policyList) {
		
		// Only the first policy with that name is moved, and the list is changed in place through
		// the iterator, so it must support remove and add; for example [a, allmultipartuploads, b]
		// becomes [a, b, allmultipartuploads].
		EnumMap<XMLParserKey, Object> multipartPolicyAttrs = null;
		Iterator<EnumMap<XMLParserKey, Object>> itr = policyList.iterator();
		while (itr.hasNext()) {
			EnumMap<XMLParserKey, Object> enumMap = itr.next();
			Map<String, String> policyAttrs = (Map<String, String>) enumMap.get(XMLParserKey.ATTRIBUTES);

			String policyName = policyAttrs.get(PolicyConfKey.NAME.key());
			
			if(policyName.equals("allmultipartuploads")) {
				multipartPolicyAttrs = enumMap;
				itr.remove();
				break;
			}
		}
		if(multipartPolicyAttrs != null) {
			policyList.add(multipartPolicyAttrs);
		}
		return policyList;
	}

	@Override
	public XmlParser parse() {
		// New maps on each call mean a reparse drops every policy loaded before.
		commonPolicies = new HashMap<Integer, Policy>();
		requestPolicies = new HashMap<Integer, Policy>();
		responsePolicies = new HashMap<Integer, Policy>();
		File dirs = new File((this.getPath()));
		// listFiles returns null when the path is not a readable directory, which the loop guard
		// below handles; its order is otherwise unspecified, so only policy-other.xml gets a fixed
		// place.
		File[] files = dirs.listFiles();
		bringOtherSuiteToLast(files);
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(CasbPath.policyXmlPrefix)) {
				POLICY_LOG.log(Level.INFO, "Opening Policy File : {0} ", files[i].getName());

				try {
					// The parse(String) overload turns one file into a map from tag name to its
					// nodes, each holding attributes and subnodes.
					Map<String, List<EnumMap<XMLParserKey, Object>>> map = this.parse(files[i].getCanonicalPath());

					convertToPolicy(map);

					POLICY_LOG.log(Level.FINE, "Policy File Content : {0} ", map);

				} catch (Exception e) {
					POLICY_LOG.log(Level.SEVERE, "Exception while parsing policies", e);
				}
			}

		}

		POLICY_LOG.log(Level.INFO, "Final Parsed Common Policies : {0} ", commonPolicies);
		POLICY_LOG.log(Level.INFO, "Final Parsed Request Policies : {0} ", requestPolicies);
		POLICY_LOG.log(Level.INFO, "Final Parsed Response Policies : {0} ", responsePolicies);

		// Returning this lets callers chain straight into the policy getters.
		return this;
	}
	
	//bring policy-other.xml file to the last of list
	private void bringOtherSuiteToLast(File[] files) {
		// The swap puts the file that was last into policy-other.xml's old slot; for example [a,
		// policy-other.xml, c] becomes [a, c, policy-other.xml].
		if (files == null) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals("policy-other.xml")) {
				File tempFile = files[i];
				files[i] = files[files.length - 1];
				files[files.length - 1] = tempFile;
				break;
			}
		}
	}

}

/*
 * Turns the node maps built by XmlParser into Filter trees. Each node map holds ATTRIBUTES, a map
 * of attribute name to value, and SUB_NODE, a map of child tag name to a list of node maps.
 * parserFilter walks the top-level direct and group entries. Direct entries become
 * StringDirectFilter objects built from their field name, operation and value attributes. Group
 * entries recurse into their children and combine them with the group's condition operator, and
 * the list-collapsing getGroupFilter decides at each level whether a GroupFilter wrapper is
 * needed.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.enumeration.FilterXmlConfKey;
import com.calvodex.dsp.casb.gateway.policy.obj.Filter;
import com.calvodex.dsp.casb.gateway.policy.obj.GroupFilter;
import com.calvodex.dsp.casb.gateway.policy.obj.StringDirectFilter;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterXmlParser extends XmlParser {

    public FilterXmlParser(String path) {
        super(path);
    }

    /**
     * Empty list gives null; a single filter is returned unwrapped and the operator is ignored;
     * two or more are wrapped in one GroupFilter with that operator.
     */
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
     * Each group node maps to exactly one entry in the returned list, built from all its direct
     * and nested group children.
     */
    protected List<Filter> getGroupFilter(List<EnumMap<XMLParserKey, Object>> groupList) throws Exception {
        List<Filter> groupFilters = new ArrayList<>();
        for (EnumMap<XMLParserKey, Object> groupMap : groupList) {
            List<Filter> filterList = new ArrayList<>();
            Map<String, String> attributeMap = (Map<String, String>) groupMap.get(XMLParserKey.ATTRIBUTES);
            String conditionStr = attributeMap.get(FilterXmlConfKey.CONDITION.key());
            // The group's condition attribute, such as an AND or OR name, picks the operator that
            // joins this group's children.
            BOOLEAN_OPERATORS groupOperator = BOOLEAN_OPERATORS.fromOperatorName(conditionStr);
            Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) groupMap.get(XMLParserKey.SUB_NODE);
            Set<String> keySet = subNodes.keySet();
            for (String key : keySet) {
                // Child tags that map to neither DIRECT nor GROUP match no case and are ignored.
                switch (FilterXmlConfKey.getKey(key)) {
                    case DIRECT: {
                        List<Filter> dFilters = getDirectFilter(subNodes.get(key));
                        filterList.addAll(dFilters);
                    }
                    break;
                    case GROUP: {
                        // Recursion lets groups nest to any depth; each inner group arrives here
                        // already collapsed into one filter.
                        List<Filter> gFilters = getGroupFilter(subNodes.get(key));
                        filterList.addAll(gFilters);
                    }
                    break;
                }
            }
            // Example: a group with condition OR and two direct children becomes an OR GroupFilter
            // of both; with one child, that child is added alone.
            groupFilters.add(getGroupFilter(filterList, groupOperator));
        }
        return groupFilters;
    }

    /**
     * Each direct node produces one StringDirectFilter, in list order; the operation attribute is
     * resolved by STRING_OPERATORS.getStrOperator.
     */
    protected List<Filter> getDirectFilter(List<EnumMap<XMLParserKey, Object>> directList) throws Exception {
        List<Filter> directFilters = new ArrayList<>();
        Filter filter;
        for (EnumMap<XMLParserKey, Object> directMap : directList) {
            Map<String, String> attributeMap = (Map<String, String>) directMap.get(XMLParserKey.ATTRIBUTES);
            String fieldName = attributeMap.get(FilterXmlConfKey.FIELDNAME.key());
            String operation = attributeMap.get(FilterXmlConfKey.OPERATION.key());
            String fieldValue = attributeMap.get(FilterXmlConfKey.FIELDVALUE.key());
            filter = new StringDirectFilter(fieldName, STRING_OPERATORS.getStrOperator(operation), fieldValue);
            directFilters.add(filter);
        }
        return directFilters;
    }

    /**
     * All collected filters are returned joined with AND, and null when the map has no direct or
     * group entries.
     */
    public Filter parserFilter(Map<String, List<EnumMap<XMLParserKey, Object>>> filterMap) throws Exception {
        Set<String> keySet = filterMap.keySet();
        List<Filter> filterList = new ArrayList<>();
        for (String key : keySet) {
            switch (FilterXmlConfKey.getKey(key)) {
                case DIRECT: {
                    List<Filter> dFilters = getDirectFilter(filterMap.get(key));
                    filterList.addAll(dFilters);
                }
                break;
                case GROUP: {
                    List<Filter> gFilters = getGroupFilter(filterMap.get(key));
                    filterList.addAll(gFilters);
                }
                break;
            }
        }
        Filter finalFilter = null;
        if (!filterList.isEmpty()) {
            // With only one collected filter the AND is not applied and that filter is returned as
            // it is.
            finalFilter = getGroupFilter(filterList, BOOLEAN_OPERATORS.AND);
        }
        return finalFilter;
    }
}

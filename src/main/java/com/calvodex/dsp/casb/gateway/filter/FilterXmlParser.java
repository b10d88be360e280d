/*
 * Turns parsed filter XML, given as nested maps of GROUP and DIRECT nodes, into a tree of Filter
 * objects. parserFilter walks the top-level nodes. getGroupFilter recurses into each GROUP node
 * and combines its children with the operator named in its condition attribute. getDirectFilter
 * builds one string-comparison filter per DIRECT node. The overloaded getGroupFilter(List,
 * operator) does all the combining, so a lone child is used as is rather than wrapped.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.enumeration.PolicyConfKey;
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

public class FilterXmlParser extends XmlParser
{

    public FilterXmlParser(String path)
    {
        super(path);
    }

    /**
     * Returns null for an empty list, the sole element for a one-element list, and a GroupFilter
     * over all elements otherwise. For example, two filters with OR give one GroupFilter holding
     * both.
     */
    public Filter getGroupFilter(List<Filter> filters, BOOLEAN_OPERATORS operator)
    {
        Filter filter = null;
        if (!filters.isEmpty())
        {
            filter = filters.get(0);
            if (filters.size() > 1)
            {
                filter = new GroupFilter(filters.toArray(new Filter[0]),operator);
            }
        }
        return filter;
    }

    protected List<Filter> getGroupFilter(List<EnumMap<XmlParser.XMLParserKey, Object>> groupList) throws Exception
    {
        List<Filter> groupFilters = new ArrayList();
        // Each GROUP node adds exactly one entry to the result, however many children it holds.
        for (EnumMap<XmlParser.XMLParserKey, Object> groupMap : groupList)
        {
            List<Filter> filterList = new ArrayList();
            Map<String, String> attributeMap = (Map)groupMap.get(XmlParser.XMLParserKey.ATTRIBUTES);
            String conditionStr = attributeMap.get(PolicyConfKey.CONDITION.key());
            BOOLEAN_OPERATORS groupOperator = BOOLEAN_OPERATORS.fromOperatorName(conditionStr);
            Map<String, List<EnumMap<XmlParser.XMLParserKey, Object>>> subNodes = (HashMap)groupMap.get(XmlParser.XMLParserKey.SUB_NODE);
            Set<String> keySet = subNodes.keySet();
            // Children are visited in the key order of the sub-node map, so GROUP children are not
            // guaranteed to come before DIRECT ones. Keys that resolve to other PolicyConfKey
            // values fall through the switch and add nothing.
            for (String key : keySet)
            {
                switch (PolicyConfKey.getKey(key))
                {
                    case GROUP:
                        // Nested groups recurse here, so a group inside a group becomes a single
                        // child filter of the outer group.
                        List<Filter> gFilters = getGroupFilter(subNodes.get(key));
                        filterList.addAll(gFilters);
                        break;
                    case DIRECT:
                        List<Filter> dFilters = getDirectFilter(subNodes.get(key));
                        filterList.addAll(dFilters);
                        break;
                }
            }
            groupFilters.add(getGroupFilter(filterList, groupOperator));
        }
        return groupFilters;
    }

    protected List<Filter> getDirectFilter(List<EnumMap<XmlParser.XMLParserKey, Object>> directList) throws Exception
    {
        List<Filter> directFilters = new ArrayList();
        for (EnumMap<XmlParser.XMLParserKey, Object> directMap : directList)
        {
            Map<String, String> attributeMap = (Map)directMap.get(XmlParser.XMLParserKey.ATTRIBUTES);

            String fieldName = attributeMap.get(PolicyConfKey.FIELDNAME.key());
            String operation = attributeMap.get(PolicyConfKey.OPERATION.key());
            String fieldValue = attributeMap.get(PolicyConfKey.FIELDVALUE.key());
            
            // Each DIRECT node becomes one filter built from its field-name, operation and
            // field-value attributes, with the operation string resolved to a STRING_OPERATORS
            // constant.
            Filter filter = new StringDirectFilter(fieldName, STRING_OPERATORS.getStrOperator(operation), fieldValue,
                    Boolean.FALSE);
            directFilters.add(filter);
        }
        return directFilters;
    }

    /**
     * Builds filters from the top-level GROUP and DIRECT nodes. Returns null when none are found,
     * otherwise all filters collected, joined with AND.
     */
    public Filter parserFilter(Map<String, List<EnumMap<XmlParser.XMLParserKey, Object>>> filterMap) throws Exception
    {
        Set<String> keySet = filterMap.keySet();
        List<Filter> filterList = new ArrayList();
        for (String key : keySet)
        {
            switch (PolicyConfKey.getKey(key))
            {
                case GROUP:
                    List<Filter> gFilters = getGroupFilter(filterMap.get(key));
                    filterList.addAll(gFilters);
                    break;
                case DIRECT:
                    List<Filter> dFilters = getDirectFilter(filterMap.get(key));
                    filterList.addAll(dFilters);
                    break;
            }
        }
        Filter finalFilter = null;
        if (!filterList.isEmpty())
        {
            // Example: a single top-level GROUP with condition OR over two DIRECT nodes leaves one
            // filter in the list, which is returned unwrapped rather than inside an AND group.
            finalFilter = getGroupFilter(filterList, BOOLEAN_OPERATORS.AND);
        }
        return finalFilter;
    }
    
    
}

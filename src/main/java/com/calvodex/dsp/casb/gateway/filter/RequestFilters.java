/*
 * Builds the fixed filter tree once, at class load, and checkBlock runs that tree against each
 * request session.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

public class RequestFilters {

    static Filter requestFilter;


    static {
        Filter f1 = new DirectFilter("uri", STRING_OPERATORS.REGEX.operator_id, ".*plus.*");
        Filter f2 = new DirectFilter("uri", STRING_OPERATORS.CONTAINS.operator_id, "auditplus");
        Filter f3 = new GroupFilter(new Filter[] {f1, f2}, BOOLEAN_OPERATORS.AND.operator_id);
        Filter f4 = new DirectFilter("uri", STRING_OPERATORS.CONTAINS.operator_id, "youtube123");
        // Resulting rule: (uri matches .*plus.* AND uri contains auditplus) OR uri contains
        // youtube123, so any uri containing youtube123 makes checkBlock return true whatever the
        // first group gives.
        requestFilter = new GroupFilter(new Filter[] {f3, f4}, BOOLEAN_OPERATORS.OR.operator_id);


    }


    public static boolean checkBlock(Session sessionObject) {
        return requestFilter.evaluate(sessionObject);
    }

}

/*
 * Combines child filters into one answer by folding their results with a single boolean operator,
 * so groups can nest to form an expression tree.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;

public class GroupFilter implements Filter {

    Filter[] filters;
    Integer operator_id;

    public GroupFilter(Filter[] filters, Integer operator_id) {
        this.filters = filters;
        this.operator_id = operator_id;
    }

    @Override
    public boolean evaluate(Session flow) {
        boolean ret = false;
        try {
            // The fold starts at the operator's default value, which is also the result for an
            // empty array; every child is evaluated, with no early stop.
            ret = BOOLEAN_OPERATORS.fromOperatorId(this.operator_id).default_return_value;
            for (int i = 0; i < filters.length; i++) {
                ret = BOOLEAN_OPERATORS.fromOperatorId(this.operator_id).apply(ret,
                        this.filters[i].evaluate(flow));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}

/*
 * Node contract for filter trees, answering true or false per session.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.gateway.db.Session;

public interface Filter {
    boolean evaluate(Session flow);


}

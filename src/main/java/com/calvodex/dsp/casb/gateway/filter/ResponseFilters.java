/*
 * Flags responses whose Content-Type, stored in the session under response_headers_Content-Type,
 * satisfies string operator 2 against pdf.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.gateway.db.Session;

public class ResponseFilters {

    static Filter responseFilter;


    static {
        responseFilter = new DirectFilter("response_headers_Content-Type", 2, "pdf");

    }


    public static boolean checkBlock(Session sessionObject) {
        return responseFilter.evaluate(sessionObject);
    }

}

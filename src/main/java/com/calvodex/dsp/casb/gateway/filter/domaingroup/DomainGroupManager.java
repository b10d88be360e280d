/*
 * Holds the process-wide vendor list and uses it to classify a session into a vendor and a cloud
 * app name. reLoadDomainGroup must run before getDomainInfo, because the list starts as null. The
 * JSON sources are used first; the XML files are parsed only when the JSON parse yields no
 * vendors.
 */
package com.calvodex.dsp.casb.gateway.filter.domaingroup;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.obj.Vendor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainGroupManager {

    private static List<Vendor> domainGroupList = null;

    /**
     * The first vendor whose evaluate returns non-null wins, so list order settles overlaps:
     * ret[0] is the vendor name and ret[1] the app name. With no match, both keys get "Others".
     */
    public static Map<String, String> getDomainInfo(Session flow) {

        Map<String, String> domainInfo = new HashMap<>();
        String vendorName = "Others", cloudappName = "Others";
        Iterator<Vendor> ite = domainGroupList.iterator();
        while (ite.hasNext()) {
            Vendor domainGroup = ite.next();
            String[] ret = domainGroup.evaluate(flow);
            if (ret != null) {
                vendorName = ret[0];
                cloudappName = ret[1];
                break;
            }
        }
        domainInfo.put("VENDOR", vendorName);
        domainInfo.put("CLOUD_APP", cloudappName);
        return domainInfo;
    }

    public static void reLoadDomainGroup() {
        DomainGroupJsonParser domainGroupJsonParser = new DomainGroupJsonParser();
        domainGroupJsonParser.parseJson();
        // The field is replaced with a new list rather than updated in place, so a reload swaps
        // the whole set at once.
        domainGroupList = domainGroupJsonParser.getDomainGroupList();
        if (domainGroupList.isEmpty()) {
            DomainGroupXmlParser domainGroupXmlParser = new DomainGroupXmlParser();
            domainGroupXmlParser.parse();
            domainGroupList = domainGroupXmlParser.getDomainGroupList();
        }
    }

    public static void main(String[] aStrings) throws Exception {
        reLoadDomainGroup();
    }
}

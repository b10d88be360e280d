/*
 * Holds one cloud application of a Vendor together with the filter that tests whether a Session
 * belongs to it. It builds the app's "Vendor - App" database name once at construction, so the
 * vendor must be non-null there.
 */
package com.calvodex.dsp.casb.gateway.filter.domaingroup.obj;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.obj.Filter;

public class Cloudapp {
    private String cloudappName;
    private Filter cloudappfilter;
    private Vendor vendor;
    private String cloudappNameForDB;
    private Integer cloudappReputation;
    private String cloudappId;

    /**
     * Filter-based form; reputation and id stay null.
     */
    public Cloudapp(Vendor vendor, String cloudappName, Filter cloudappfilter) {
        this.vendor = vendor;
        this.cloudappName = cloudappName;
        this.cloudappfilter = cloudappfilter;
        this.cloudappName = cloudappName;
        // For vendor "V1" and app "Mail" this gives "V1 - Mail", the same form Vendor.evaluate
        // compares against.
        cloudappNameForDB = this.vendor.getVendorName() + " - " + cloudappName;
    }

    /**
     * Reputation-and-id form; the filter stays null until setGroupFilter supplies one, which
     * evaluate needs.
     */
    public Cloudapp(Vendor vendor, String cloudappName, int cloudappReputation, String cloudappId) {
        this.vendor = vendor;
        this.cloudappName = cloudappName;
        this.cloudappName = cloudappName;
        this.cloudappReputation = cloudappReputation;
        this.cloudappId = cloudappId;
        cloudappNameForDB = this.vendor.getVendorName() + " - " + cloudappName;
    }

    public Vendor vendor() {
        return vendor;
    }

    public String cloudappName() {
        return cloudappName;
    }
    public String cloudappNameForDB() {
        return cloudappNameForDB;
    }
    public Filter cloudappfilter() {
        return cloudappfilter;
    }

    public void setGroupFilter(Filter cloudappfilter) {
        this.cloudappfilter = cloudappfilter;
    }

    public Integer getCloudappReputation() {
        return cloudappReputation;
    }

    public String getCloudappId() {
        return cloudappId;
    }

    /**
     * Delegates entirely to the filter; Vendor.evaluate calls this for every app in its list.
     */
    public boolean evaluate(Session flow) {
        return cloudappfilter().evaluate(flow);
    }
    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("\n \t ").append(cloudappName);
        strBldr.append("\n \t \t ").append(cloudappfilter);
        return strBldr.toString();
    }
}

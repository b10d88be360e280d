/*
 * Groups a vendor's Cloudapp entries under its name, with an id and reputation when built by the
 * three-argument constructor, and decides which app a Session belongs to. Apps are added through
 * appendCloudappFilter, which returns this for chaining, and evaluate walks them in insertion
 * order.
 */
package com.calvodex.dsp.casb.gateway.filter.domaingroup.obj;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.ArrayList;
import java.util.List;

public class Vendor {

    public static final String GENERAL = "General";
    public static final String COMMON_GROUP_NAME = "Others";
    private String vendorName = null;
    /**
     * Stays empty until appendCloudappFilter is called.
     */
    private List<Cloudapp> cloudappFilters = new ArrayList<>();
    private Integer vendorId = null;
    private Integer vendorReputation = null;

    public Vendor(String vendorName) {
        this.vendorName = vendorName;
    }

    public Vendor(String vendorName, int vendorId, int vendorReputation) {
        this.vendorName = vendorName;
        this.vendorId = vendorId;
        this.vendorReputation = vendorReputation;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Returns the live list, so apps added through it are also seen by evaluate.
     */
    public List<Cloudapp> getCloudapps() {
        return cloudappFilters;
    }

    /**
     * Returns the vendor reputation, which is null after the one-argument constructor.
     */
    public Integer getDomainReputation() {
        return vendorReputation;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public Vendor appendCloudappFilter(Cloudapp cloudappFilter) {
        cloudappFilters.add(cloudappFilter);
        return this;
    }

    /**
     * Every app's filter is evaluated, even after a match. The result holds the vendor name and
     * the DB name ("Vendor - App") of the first matching app, where a later match replaces an app
     * named General, or is null when none match.
     */
    public String[] evaluate(Session flow) {
        String cloudappName = null;
        for (Cloudapp cloudapp : getCloudapps()) {
            boolean result = cloudapp.evaluate(flow);
            // The General name is built the same way Cloudapp builds its DB name. If General and
            // then Mail both match under V1, the result is "V1 - Mail"; if Mail matches before
            // General, Mail is kept.
            if (result && (cloudappName == null || cloudappName.equals(getVendorName() + " - " + GENERAL))) {
                cloudappName = cloudapp.cloudappNameForDB();
            }
        }
        if (cloudappName != null) {
            return new String[]{getVendorName(), cloudappName};
        }
        return null;
    }



    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("\n vendor : ").append(getVendorName());
        for (Cloudapp cloudapp : getCloudapps()) {
            strBldr.append(cloudapp);
        }
        strBldr.append("\n");
        return strBldr.toString();
    }

}

/*
 * Maps each region code to its cloud domain, with a case-insensitive validity check and a list of
 * all domains in declaration order.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import java.util.ArrayList;
import java.util.List;

public enum CasbDC {
    US("cloud-us.example"),
    EU("cloud-eu.example"),
    AU("cloud-au.example"),
    IN("cloud-in.example"),
    JP("cloud-jp.example"),
    NC("cloud-nc.example");

    String domain;

    CasbDC(String domain) {
        this.domain = domain;
    }

    /**
     * Upper-cases the region and then uses valueOf, so an unknown region throws
     * IllegalArgumentException and null throws NullPointerException; check with isValidRegion
     * first.
     */
    public static String getDomain(String region) {
        return CasbDC.valueOf(region.toUpperCase()).domain;
    }

    public static boolean isValidRegion(String region) {
        for (CasbDC casbDC : CasbDC.values()) {
            if (casbDC.name().equalsIgnoreCase(region)) return true;
        }
        return false;
    }

    public static List<String> DomainsList() {
        ArrayList<String> domains = new ArrayList<>();
        for (CasbDC casbDC : CasbDC.values()) {
            domains.add(casbDC.domain);
        }
        return domains;
    }
}

/*
 * Decides whether a host falls under a fixed set of domains, grouped by service, for which matches
 * answers true. Hosts matched by MitmDisableDomainList are excluded first, so they give false even
 * when also listed here. The groups are then checked in order, and the first hit returns true.
 */
package com.calvodex.dsp.casb.gateway.ssl.filter;

import com.calvodex.dsp.casb.gateway.portal.CpPortal;

import java.util.Arrays;
import java.util.List;

/**
 * Saved MITM enable list of domains for some special applications.
 */
public class MixedMitmDomainList {

    /**
     * CpPortal.DOMAIN is matched by the same rule as the literal entries.
     */
    private static final List<String> DOMAINS_OFFICE = Arrays.asList("office.com", "office365.com", "onedrive.com", "sharepoint.com", ".live.com", "microsoft.com", "windows.net", "microsoftstream.com", "yammer.com", CpPortal.DOMAIN);

    private static final List<String> DOMAINS_DROPBOX = Arrays.asList("dropbox.com", "dropboxapi.com");

    private static final List<String> DOMAINS_BOX = Arrays.asList("box.com");

    private static final List<String> DOMAINS_GSUITE = Arrays.asList(".google.com", ".googleapis.com");

    private static final List<String> DOMAINS_ZOHO = Arrays.asList(".zoho.com", ".zoho.eu", ".zoho.com.cn", ".zoho.in", ".zoho.com.au", ".zoho.jp", ".zohoniclabs.in");

    private static final List<String> DOMAINS_YAHOO = Arrays.asList(".yahoo.com");

    private static final List<String> DOMAINS_OTHER_STORAGE = Arrays.asList("wetransfer.com", "mediafire.com", "mediafireuserupload.com", "amazonaws.com", "rapidgator.net", "sf-api.com", "hightail.com");

    private static final List<String> DOMAINS_OTHER_SOCIAL = Arrays.asList("discord.com", "instagram.com", "facebook.com", "linkedin.com", "whatsapp.net");

    /**
     * A host matches an entry when it equals the entry or ends with it after a dot: box.com
     * matches box.com and a.box.com but not dropbox.com. An entry that already starts with a dot,
     * such as .live.com, matches only subdomains and never live.com itself.
     */
    static boolean under(String host, String s) {
        return host.equals(s) || host.endsWith(s.startsWith(".") ? s : "." + s);
    }

    /**
     * host must not be null, because under calls host.equals; MitmDisableDomainList.matches,
     * called first, applies the same under rule.
     */
    public static Boolean matches(String host) {

        if (MitmDisableDomainList.matches(host)) {
            return false;
        }

        for (String s : DOMAINS_OFFICE) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_DROPBOX) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_BOX) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_ZOHO) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_GSUITE) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_YAHOO) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_OTHER_STORAGE) {
            if (under(host, s)) {
                return true;
            }
        }

        for (String s : DOMAINS_OTHER_SOCIAL) {
            if (under(host, s)) {
                return true;
            }
        }

        return false;
    }

}

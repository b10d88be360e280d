package com.calvodex.dsp.casb.gateway.ssl.filter;

import com.calvodex.dsp.casb.conf.AgentProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Saved MITM disable list of domains for some special applications, which cannot be intercepted. The behavior may be different from cloud to cloud and this list is not
 * final.
 */
public class MitmDisableDomainList {

    private static final List<String> DROPBOX_DISABLE_DOMAINS = Arrays.asList("dropbox.com", "dropboxapi.com");

    private static final List<String> MITM_DISABLE_DOMAINS = Arrays.asList("autoupdate.geo.opera.com");

    public static Boolean matches(String host) {

        for (String s : MITM_DISABLE_DOMAINS) {
            if (MixedMitmDomainList.under(host, s)) {
                return true;
            }
        }

        if (!AgentProperty.conf().getDropboxClientStatus()) {
            return false;
        }

        for (String s : DROPBOX_DISABLE_DOMAINS) {
            if (MixedMitmDomainList.under(host, s)) {
                return true;
            }
        }

        return false;

    }

}

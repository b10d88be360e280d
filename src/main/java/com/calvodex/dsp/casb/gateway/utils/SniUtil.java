/*
 * Keeps a process-wide synchronized set of domains for which SNI has been turned off, and reports
 * each domain's SNI state from membership in that set.
 */
package com.calvodex.dsp.casb.gateway.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

public class SniUtil {

	public static enum SNI_STATE {
		ENABLED, DISABLED,
		SNI_SUCCESS, AUTO_DISABLED
	}

	private static Logger logger = Logger.getLogger(SniUtil.class.getName());

	private static Set<String> sniDisabledDomains = Collections.synchronizedSet(new LinkedHashSet<String>());

	/**
	 * Only ENABLED or AUTO_DISABLED is returned here, and a domain counts as auto-disabled exactly
	 * when it has been added to the set.
	 */
	public static SNI_STATE getSniState(String domainName) {
		if (sniDisabledDomains.contains(domainName)) {
			logger.fine("Auto Disabling SNI for domain " + domainName);
			return SNI_STATE.AUTO_DISABLED;
		}
		return SNI_STATE.ENABLED;
	}
	
	public static boolean isSniDisabledDomain(String domainName){
		return sniDisabledDomains.contains(domainName);
	}

	public static void addAsSniDisabledDomain(String domainName) {
		logger.info("Adding to sniDisabledDomains : " + domainName);
		sniDisabledDomains.add(domainName);
	}

}

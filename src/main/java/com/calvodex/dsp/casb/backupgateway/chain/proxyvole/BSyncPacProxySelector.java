package com.calvodex.dsp.casb.backupgateway.chain.proxyvole;

import com.calvodex.dsp.casb.gateway.chain.proxyvole.SyncPacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

/**
 * The backup gateway's PAC selector: the agent's SyncPacProxySelector under the name BProxyChain
 * uses.
 */
public class BSyncPacProxySelector extends SyncPacProxySelector {

    public BSyncPacProxySelector(UrlPacScriptSource pacScriptSource) {
        super(pacScriptSource);
    }

}

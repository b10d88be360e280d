/*
 * Lists the lifecycle states of a proxy server, from starting to stopped.
 */
package com.calvodex.dsp.casb.gateway.utils;

public enum ProxyServerStates {
	STARTING, STARTED, STOPPING, STOPPED
}

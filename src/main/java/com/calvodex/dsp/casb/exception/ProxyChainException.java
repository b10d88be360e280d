/*
 * Groups three checked exceptions for proxy chain failures: a socket that can't be opened to the
 * source, a PAC script that can't be downloaded from it, and an invalid script. Each builds its
 * message from the source details it is given.
 */
package com.calvodex.dsp.casb.exception;

public class ProxyChainException {

	public static class ProxyChainSocketException extends Exception{
		public ProxyChainSocketException(String host,String port){
			super("Unable to open socket to Proxy chain source= "+host+":"+port);
		}
	}
	public static class ProxyChainPACDownloadException extends Exception{
		public ProxyChainPACDownloadException(String proxySource){
			super("Unable to download PAC script from Proxy chain source = "+proxySource);
		}
	}
	public static class PacProxyScriptInvalidException extends Exception{
		public PacProxyScriptInvalidException(String proxySource){
			super("Invalid PAC script from Proxy chain source = "+proxySource);
		}
	}
}

/*
 * Derives a proxied request's target host, port and scheme from its URI or Host header, swaps
 * loopback hosts for the client's host name, and checks the host against the interception domain
 * lists.
 */
package com.calvodex.dsp.casb.gateway.utils;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.ssl.filter.MitmDisableDomainList;
import com.calvodex.dsp.casb.gateway.ssl.filter.MixedMitmDomainList;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Arrays;
import java.util.List;

public class HostAndPort {
	public static final List<String> LOCALHOST = Arrays.asList("localhost", "127.0.0.1", "::1",
			"0,0,0,0,0,0,0,1".replace(",", ":"));
	private String protocol;
	private String host;
	private int port;

	public HostAndPort(HttpRequest httpRequest) {
		String uri = httpRequest.uri();
		HttpMethod method = httpRequest.method();
		String host_header = httpRequest.headers().get(HttpHeaderNames.HOST);
		if (uri.contains("://")) {
			uri = uri.substring(uri.indexOf("://") + 3);
			if (uri.contains("/")) {
				uri = uri.substring(0, uri.indexOf("/"));
			}
		} else if (uri.startsWith("/") || !uri.contains(":")) {
			uri = host_header;
		}

		host = "";
		// Port stays 80 when none is given, even for CONNECT requests.
		port = 80;

		int colon = uri.lastIndexOf(":");
		// The colon must follow any closing bracket, so an IPv6 literal such as [::1] is not
		// split, while [::1]:443 gives host [::1] and port 443.
		if (colon > uri.lastIndexOf("]")) {
			host = uri.substring(0, colon);
			port = Integer.parseInt(uri.substring(colon + 1));
		} else {
			host = uri;
		}

		if (method.equals(HttpMethod.CONNECT)) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}

	}

	public void handleLocalHost(Session session) {
		// Brackets are stripped before the lookup, so a host of [::1] matches the ::1 entry.
		if (LOCALHOST.contains(host.replaceAll("^\\[(.*)\\]$", "$1"))) {
			host = session.getClientHostName();
		}
	}

	public HostAndPort(String host, int port, String protocol) {
		this.host = host;
		this.port = port;
		if (!protocol.endsWith("://")) {
			protocol += "://";
		}
		this.protocol = protocol;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public String protocol() {
		return protocol;
	}

	@Override
	public String toString() {
		return protocol + host + ":" + port;
	}

	/**
	 * In MIXED mode only the hosts on MixedMitmDomainList are intercepted.
	 */
	public boolean mitmForMixedMode() {
		return MixedMitmDomainList.matches(host);
	}

	/**
	 * In ENABLE mode the hosts on MitmDisableDomainList are tunnelled.
	 */
	public boolean mitmDisableForHost() {
		return MitmDisableDomainList.matches(host);
	}

	public String toStringForCONNECT() {
		return host + ":" + port;
	}
}

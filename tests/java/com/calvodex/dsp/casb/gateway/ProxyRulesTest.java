/*
 * Checks the decision rules behind the TLS jobs directly, without sending traffic. home.conf
 * writes a config with a mitm mode and an XML fragment, and the objects built after it are
 * expected to read that config; asserts then cover which hosts each mode intercepts, the name a
 * leaf certificate is made for, host name checks on upstream certificates, and how HostAndPort
 * picks a request's target.
 */
package com.calvodex.dsp.casb.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.gateway.portal.CpPortal;
import com.calvodex.dsp.casb.gateway.ssl.SSLTrustUtils;
import com.calvodex.dsp.casb.gateway.ssl.ServerSSLProvider;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the TLS jobs rest on: which hosts each mitm mode intercepts, the certificate name a
 * leaf is made for, the host name check of an upstream certificate, and the target a request
 * names.
 */
class ProxyRulesTest {

    private static ProxyTestHome home;

    @BeforeAll
    static void setUp() throws Exception {
        home = new ProxyTestHome();
    }

    @AfterAll
    static void tearDown() throws Exception {
        home.restore();
    }

    private static boolean intercepts(String host) {
        // A new bootstrap per call, built after the latest home.conf.
        return new ProxyServerBootstrap(null).interceptSSL(new HostAndPort(host, 443, "https"));
    }

    @Test
    void mitmModesDecideWhichHostsAreIntercepted() throws Exception {
        // Mode 2 intercepts only certain hosts and the portal; ordinary hosts are tunnelled.
        home.conf(2, "");
        assertTrue(intercepts("contoso.sharepoint.com"));
        assertTrue(intercepts(CpPortal.DOMAIN));
        assertFalse(intercepts("www.example.test"));
        assertFalse(intercepts("autoupdate.geo.opera.com"));

        // Mode 1 intercepts by default and still skips some hosts.
        home.conf(1, "");
        assertTrue(intercepts("www.example.test"));
        assertTrue(intercepts("www.dropbox.com"));
        assertFalse(intercepts("autoupdate.geo.opera.com"));
        // The dropbox_client flag adds a host to the skipped ones.
        home.conf(1, "<dropbox_client>true</dropbox_client>");
        assertFalse(intercepts("www.dropbox.com"));

        home.conf(0, "");
        assertFalse(intercepts("contoso.sharepoint.com"));
    }

    @Test
    void leafCertificatesAreNamedForTheParentDomain() throws Exception {
        home.conf(1, "");
        ServerSSLProvider provider = ServerSSLProvider.getInstance();
        // IP addresses and single-label names are used as they are.
        assertEquals("127.0.0.2", provider.getHostName("127.0.0.2"));
        assertEquals("::1", provider.getHostName("::1"));
        assertEquals("intranet", provider.getHostName("intranet"));
        assertEquals("*.example.test", provider.getHostName("example.test"));
        assertEquals("*.example.test", provider.getHostName("www.example.test"));
        assertEquals("*.b.example.test", provider.getHostName("a.b.example.test"));
        assertEquals("*.www.co.uk", provider.getHostName("www.co.uk"));
    }

    @Test
    void upstreamHostNamesAreMatchedAgainstTheCertificate() throws Exception {
        KeyPair keys = ProxyTestHome.keys();
        // The subject CN differs from the alternative name, so only the wildcard name can match.
        X509Certificate wildcard = ProxyTestHome.cert("CN=other.test", keys, null, null, false, "*.example.test");
        assertTrue(SSLTrustUtils.verifyHostname("www.example.test", wildcard));
        // Matching ignores case and a trailing dot; the wildcard stands for exactly one label.
        assertTrue(SSLTrustUtils.verifyHostname("WWW.Example.Test.", wildcard));
        assertFalse(SSLTrustUtils.verifyHostname("a.www.example.test", wildcard));
        assertFalse(SSLTrustUtils.verifyHostname("example.test", wildcard));
        assertFalse(SSLTrustUtils.verifyHostname("other.test", wildcard));
        assertFalse(SSLTrustUtils.verifyHostname(null, wildcard));

        // When an alternative name is present, the CN is not used for matching.
        X509Certificate ip = ProxyTestHome.cert("CN=127.0.0.3", keys, null, null, false, "127.0.0.2");
        assertTrue(SSLTrustUtils.verifyHostname("127.0.0.2", ip));
        assertFalse(SSLTrustUtils.verifyHostname("127.0.0.3", ip));

        // With no alternative name, the CN is the name matched.
        X509Certificate cnOnly = ProxyTestHome.cert("CN=host.example.test", keys, null, null, false, null);
        assertTrue(SSLTrustUtils.verifyHostname("host.example.test", cnOnly));
        assertFalse(SSLTrustUtils.verifyHostname("www.example.test", cnOnly));
    }

    @Test
    void anOriginFormPathWithAColonTakesTheHostHeader() {
        // The origin-form path contains a colon, which must not be read as host and port; the Host
        // header supplies both.
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/a:b");
        request.headers().add("host", "origin.test:8080");
        HostAndPort target = new HostAndPort(request);
        assertEquals("origin.test", target.host());
        assertEquals(8080, target.port());
    }
}

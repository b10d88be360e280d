/*
 * Checks the pac_proxy chain of ProxyChain against a PAC script served by a local HTTP server that
 * returns the static pac field on each request. The test sets pac before each ProxyChain is built,
 * because building the chain is what rejects a script that does not parse.
 */
package com.calvodex.dsp.casb.gateway.chain;

import com.calvodex.dsp.casb.exception.ProxyChainException;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.gateway.utils.HostPortAndProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The agent's PAC chain: the script is fetched over HTTP, evaluated per request, and its PROXY
 * and DIRECT entries become hops in PAC order; a script that does not parse is refused.
 */
class ProxyChainPacTest {

    /**
     * Script body the server returns; the handler reads the current value on each request, so
     * changing it between chain builds changes what is fetched.
     */
    static String pac;

    @Test
    void pacEntriesBecomeHopsAndBrokenScriptIsRefused() throws Exception {
        HttpServer pacServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pacServer.createContext("/", ex -> {
            byte[] body = pac.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        pacServer.start();
        try {
            String source = "http://127.0.0.1:" + pacServer.getAddress().getPort() + "/proxy.pac";
            pac = "function FindProxyForURL(url, host) {"
                    + " return dnsDomainIs(host, '.direct.test') ? 'DIRECT' : 'PROXY 127.0.0.1:3999; DIRECT'; }";
            ProxyChain chain = new ProxyChain("pac_proxy", Map.of("pac_proxy_source", source));

            HostAndPort target = new HostAndPort("www.example.test", 443, "https");
            List<HostPortAndProxy> hops = chain.getProxyConfig(target.toString(), target);
            assertEquals(2, hops.size());
            assertEquals("127.0.0.1", hops.get(0).hostAndPort().host());
            assertEquals(3999, hops.get(0).hostAndPort().port());
            // The DIRECT hop carries the very target object, with NO_PROXY as its proxy.
            assertSame(target, hops.get(1).hostAndPort());
            assertEquals(Proxy.NO_PROXY, hops.get(1).proxy());

            HostAndPort direct = new HostAndPort("www.direct.test", 80, "http");
            assertSame(direct, chain.getProxyConfig(direct.toString(), direct).get(0).hostAndPort());

            // The function body lacks its closing brace, so the script is a syntax error.
            pac = "function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:3999' ";
            assertThrows(ProxyChainException.PacProxyScriptInvalidException.class,
                    () -> new ProxyChain("pac_proxy", Map.of("pac_proxy_source", source)));
        } finally {
            // Stops at once, without waiting for open exchanges.
            pacServer.stop(0);
        }
    }
}

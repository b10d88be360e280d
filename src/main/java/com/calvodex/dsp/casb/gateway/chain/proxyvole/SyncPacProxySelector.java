package com.calvodex.dsp.casb.gateway.chain.proxyvole;

import com.github.markusbernhardt.proxy.selector.pac.PacScriptMethods;
import com.github.markusbernhardt.proxy.selector.pac.PacScriptParser;
import com.github.markusbernhardt.proxy.selector.pac.PacScriptSource;
import com.github.markusbernhardt.proxy.selector.pac.ProxyEvaluationException;
import com.github.markusbernhardt.proxy.selector.pac.ScriptMethods;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;

/**
 * Evaluates FindProxyForURL of a PAC script and turns its answer into proxies. The script runs
 * on the nashorn-core engine with proxy-vole's PacScriptMethods as the PAC helper functions
 * (proxy-vole's own parser needs the JDK's Nashorn, which Java 15 removed). One engine serves
 * every caller, so evaluation is synchronized.
 */
public class SyncPacProxySelector {

    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");

    private PacScriptParser pacScriptParser = null;

    /**
     * Downloads and parses the script once. If that fails, getPacScriptParser returns null.
     */
    public SyncPacProxySelector(UrlPacScriptSource pacScriptSource) {
        try {
            pacScriptParser = new NashornPacScriptParser(pacScriptSource);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "SyncPacProxySelector - unable to parse PAC script from " + pacScriptSource, e);
        }
    }

    public PacScriptParser getPacScriptParser() {
        return pacScriptParser;
    }

    /**
     * Returns the proxies in PAC order: DIRECT gives Proxy.NO_PROXY, PROXY/HTTP/HTTPS an HTTP
     * proxy and SOCKS/SOCKS4/SOCKS5 a SOCKS proxy, with an unresolved address (port 80 when none
     * is given). An entry of another kind is left out; a failed evaluation gives an empty list.
     */
    public synchronized List<Proxy> select(String url, String host) {
        List<Proxy> proxies = new ArrayList<Proxy>();
        if (pacScriptParser == null) {
            return proxies;
        }
        String result;
        try {
            result = pacScriptParser.evaluate(url, host);
        } catch (ProxyEvaluationException e) {
            LOGGER.log(Level.INFO, "SyncPacProxySelector - PAC evaluation failed for " + url, e);
            return proxies;
        }
        LOGGER.log(Level.FINE, "SyncPacProxySelector - {0} :: PAC result - {1}", new Object[]{url, result});
        if (result == null) {
            return proxies;
        }
        for (String entry : result.split(";")) {
            String[] typeAndAddress = entry.trim().split("\\s+", 2);
            String type = typeAndAddress[0].toUpperCase();
            if (type.equals("DIRECT")) {
                proxies.add(Proxy.NO_PROXY);
                continue;
            }
            if (typeAndAddress.length < 2) {
                continue;
            }
            String address = typeAndAddress[1].trim();
            int colon = address.lastIndexOf(':');
            String proxyHost = colon < 0 ? address : address.substring(0, colon);
            int proxyPort = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
            InetSocketAddress socketAddress = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
            if (type.equals("PROXY") || type.equals("HTTP") || type.equals("HTTPS")) {
                proxies.add(new Proxy(Proxy.Type.HTTP, socketAddress));
            } else if (type.startsWith("SOCKS")) {
                proxies.add(new Proxy(Proxy.Type.SOCKS, socketAddress));
            }
        }
        return proxies;
    }

    private static class NashornPacScriptParser implements PacScriptParser {

        private final PacScriptSource source;
        private final ScriptEngine engine;

        NashornPacScriptParser(PacScriptSource source) throws Exception {
            this.source = source;
            // the script may call the PAC helper functions but reach no Java class
            this.engine = new NashornScriptEngineFactory().getScriptEngine(className -> false);
            engine.put("__pacutil", new PacScriptMethods());
            StringBuilder functions = new StringBuilder();
            for (Method method : ScriptMethods.class.getMethods()) {
                StringBuilder args = new StringBuilder();
                for (int i = 0; i < method.getParameterCount(); i++) {
                    args.append(i == 0 ? "" : ",").append("arg").append(i);
                }
                functions.append("function ").append(method.getName()).append("(").append(args)
                        .append("){return __pacutil.").append(method.getName()).append("(").append(args).append(");}\n");
            }
            engine.eval(functions.toString());
            engine.eval(source.getScriptContent());
        }

        @Override
        public PacScriptSource getScriptSource() {
            return source;
        }

        @Override
        public String evaluate(String url, String host) throws ProxyEvaluationException {
            try {
                Object result = ((Invocable) engine).invokeFunction("FindProxyForURL", url, host);
                return result == null ? null : result.toString();
            } catch (Exception e) {
                throw new ProxyEvaluationException("Error while executing PAC script: " + e.getMessage(), e);
            }
        }
    }
}

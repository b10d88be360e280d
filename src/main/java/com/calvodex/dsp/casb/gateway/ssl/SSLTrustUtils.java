/*
 * verifyHostname normalizes the host, then takes one of two paths: IP literals are compared as
 * InetAddress values with the certificate's iPAddress entries, and any other host goes through
 * matches against the dNS names, or against the CN values when there is no dNS name. The three
 * caught exception types yield false rather than propagating.
 */
package com.calvodex.dsp.casb.gateway.ssl;

import java.net.InetAddress;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks that a server certificate names the host it was asked for: an IP address against the
 * iPAddress entries, a name against the dNS entries (a "*" left-most label stands for one label),
 * or against the subject CN when the certificate has no dNS entry.
 */
public class SSLTrustUtils {

    /**
     * Type tags in the lists returned by getSubjectAlternativeNames: 2 is dNSName and 7 is
     * iPAddress, as in the X.509 GeneralName choice.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    public static boolean verifyHostname(String peerHost, X509Certificate certificate) {
        if (peerHost == null || peerHost.isEmpty()) {
            return false;
        }
        // Lower-cased and stripped of one trailing dot, so "Mail.Example.COM." compares as
        // "mail.example.com".
        String host = peerHost.toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        try {
            Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
            if (isIpAddress(host)) {
                InetAddress address = InetAddress.getByName(host);
                if (sans != null) {
                    for (List<?> san : sans) {
                        // Compares parsed addresses, so different spellings of the same IPv6
                        // address still match; an IP host never falls back to the CN.
                        if (((Integer) san.get(0)) == SAN_IP && address.equals(InetAddress.getByName((String) san.get(1)))) {
                            return true;
                        }
                    }
                }
                return false;
            }
            List<String> names = new ArrayList<>();
            if (sans != null) {
                for (List<?> san : sans) {
                    if (((Integer) san.get(0)) == SAN_DNS) {
                        names.add((String) san.get(1));
                    }
                }
            }
            // The CN is consulted only when the certificate has no dNS entry at all.
            if (names.isEmpty()) {
                for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        names.add(rdn.getValue().toString());
                    }
                }
            }
            for (String name : names) {
                if (matches(host, name.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (CertificateParsingException | javax.naming.InvalidNameException | java.net.UnknownHostException e) {
            return false;
        }
        return false;
    }

    private static boolean isIpAddress(String host) {
        // A host containing ':' is treated as IPv6, and one made only of digits and dots as IPv4.
        return host.contains(":") || host.matches("[0-9.]+");
    }

    private static boolean matches(String host, String name) {
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (!name.startsWith("*.")) {
            return host.equals(name);
        }
        String suffix = name.substring(1);
        // the wildcard covers exactly one label and never a bare public suffix like "*.com"
        return suffix.indexOf('.', 1) > 0 && host.endsWith(suffix) && host.indexOf('.') == host.length() - suffix.length();
    }
}

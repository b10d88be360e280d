/*
 * Decides whether a server certificate is revoked by asking its OCSP responder, and caches the
 * answers between calls. isRevoked records start and end execution-flow events, reads the
 * responder URI from the leaf's authority information access extension, and passes leaf, issuer
 * and URI to checkOCSP. checkOCSP keeps revocationMap, a cache from responder URI to serial number
 * to status, and queries only for serials it has no answer for. A responder that throws once goes
 * into unreachedURI. Every failure yields false.
 */
package com.calvodex.dsp.casb.gateway.ssl.crl;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClient;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import sun.security.provider.certpath.OCSP;

/**
 *
 * Checks the revocation status of the given certificate over OCSP.
 */
public class CRLManager {

    public static final int URI_MAX_ENTRIES = 1000;
    private static final int SNO_MAX_ENTRIES = 1000;
    private static final Logger LOGGER = Logger.getLogger(CRLManager.class.getSimpleName());
    private static final String REVOKED = "REVOKED";
    private static final String GOOD = "GOOD";
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Both cache levels are access-ordered LinkedHashMaps, so each get moves an entry to the end
     * and the eldest entry is the least recently used. removeEldestEntry runs after each put and
     * drops that entry once the size passes 1000. This holds at most 1000 URIs here and 1000
     * serials per URI.
     */
    public static Map<String, Map<String, String>> revocationMap = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>(URI_MAX_ENTRIES + 1, 1, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, String>> eldest) {
            return size() > URI_MAX_ENTRIES; // return true if we want to remove the eldest Map
        }
    });
    /**
     * Nothing in this class removes entries, so once a URI is here checkOCSP answers false for its
     * uncached serials without querying.
     */
    public static Set<String> unreachedURI = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isRevoked(X509Certificate[] certificates, ProxyClient client) {

        ExecutionFlowEngine.record(client.getBootstrap().serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CERTIFICATE_REVOCATION, "", null, null);
        boolean isRevoked = false;

        // Index 0 is the certificate checked and index 1 its issuer; a one-certificate chain
        // returns false with no lookup.
        if (certificates.length > 1) { //revoked buffer chain contains certificate and issuer list
            X509Certificate cert = certificates[0];
            X509Certificate issuer = certificates[1];

            try {
                String uri = getOSCPURI(cert);

                if (uri != null) {
                    isRevoked = checkOCSP(cert, issuer, uri);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Exception while retriving OCSP URI");
            }
        }

        ExecutionFlowEngine.record(client.getBootstrap().serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CERTIFICATE_REVOCATION_END, "", null, null);
        return isRevoked;
    }

    public static boolean checkOCSP(X509Certificate cert, X509Certificate issuer, String uri) {

        Map<String, String> temp = revocationMap.get(uri);

        // The first lookup for a responder creates its bounded serial cache.
        if (temp == null) { //first time
            temp = Collections.synchronizedMap(new LinkedHashMap<String, String>(SNO_MAX_ENTRIES + 1, 1, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > SNO_MAX_ENTRIES; // return true if we want to remove the eldest Map
                }
            });
            revocationMap.put(uri, temp);

        }

        String serialNumber = cert.getSerialNumber().toString();
        boolean isRevoked = false;
        String value = temp.getOrDefault(serialNumber, UNKNOWN);

        switch (value) {

            case GOOD:
                isRevoked = false;
                break;

            case REVOKED:
                isRevoked = true;
                break;

            case UNKNOWN:

                try {

                    if (unreachedURI.contains(uri)) {
                        isRevoked = false;
                        break;
                    }

                    OCSP.RevocationStatus revocationStatus = OCSP.check(cert, issuer, new URI(uri), null, null);
                    value = revocationStatus.getCertStatus().toString();
                    isRevoked = value.equals(REVOKED);
                    // An UNKNOWN answer is stored as GOOD, so that serial counts as not revoked
                    // and is not queried again while it stays cached.
                    temp.put(serialNumber, value.equals(UNKNOWN) ? GOOD : value); //update map with the latest content
                } catch (Exception ex) {

                    // Any exception, such as a malformed URI or an unreachable responder, marks
                    // the URI as unreached. Nothing is cached for the serial, and the result stays
                    // false.
                    unreachedURI.add(uri);
                    LOGGER.log(Level.INFO, "Exception while checking REVOCATION status :: {0} :: {1}", new Object[]{uri, ex});

                }
                break;

        }

        return isRevoked;
    }

    private static String getOSCPURI(X509Certificate certificate) throws Exception {

        byte[] authorityInfoAccess = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(authorityInfoAccess));
        String url = null;

        for (AccessDescription ad : aia.getAccessDescriptions()) {
            if (ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_ocsp)) {
                // Only the first OCSP access description is used, and the string form of its ASN.1
                // name becomes the URI. The method returns null when there is none.
                url = ad.getAccessLocation().getName().toASN1Primitive().toString();
                break;
            }
        }

        return url;
    }
}

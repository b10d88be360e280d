/*
 * Builds a client-side Netty SslContext with the OpenSSL provider. When the client keystore file
 * exists, it is loaded as JKS with a decrypted password and feeds both the key manager and a
 * custom trust manager, with protocols taken from agent configuration. Otherwise a plain client
 * context is built. getInstance constructs a new object on every call, so each call rereads the
 * keystore.
 */
package com.calvodex.dsp.casb.gateway.ssl;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;

import io.netty.handler.ssl.OpenSslX509KeyManagerFactory;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;


import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class ClientSslProvider {

    private static final Logger LOGGER = Logger.getLogger(ClientSslProvider.class.getName());

    private SslContext sslContext = null;
    
    /**
     * Stays null when the keystore file is absent, so getClientKeyStore returns null in that case.
     */
    KeyStore clientKeystore;

    public static ClientSslProvider getInstance() throws Exception {
        return new ClientSslProvider();
    }

    private ClientSslProvider() throws Exception {
        if (new File(CasbPath.ck_file).exists()) {
            // The same password both opens the keystore and unlocks its private keys during key
            // manager initialisation.
            char[] keyStorePassword = AgentProperty.conf().getDecryptedCKKey().toCharArray();

            try (InputStream in = new FileInputStream(CasbPath.ck_file)) {
                clientKeystore = KeyStore.getInstance("JKS");
                clientKeystore.load(in, keyStorePassword);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while loading client keystore file : {0}", new Object[]{CasbPath.ck_file});
                // Rethrown so construction fails outright instead of falling back to the plain
                // context.
                throw e;
            }

            KeyManagerFactory clientKeyManagerFactory = new OpenSslX509KeyManagerFactory();
            clientKeyManagerFactory.init(clientKeystore, keyStorePassword);
            TrustManagerFactory clientTrustManagerFactory = new CustomTrustManagerFactory(clientKeystore);

            sslContext = SslContextBuilder.forClient()
                    .keyManager(clientKeyManagerFactory)
                    .trustManager(clientTrustManagerFactory)
                    .protocols(AgentProperty.conf().getEnabledSSLProtocols())
                    .sslProvider(SslProvider.OPENSSL).build();

            LOGGER.log(Level.INFO, "Client SSLContext intialized with Keystore file : {0}", new Object[]{CasbPath.ck_file});
        } else {
            // No key manager, trust manager or protocols are set here, so no client certificate is
            // offered and builder defaults apply.
            sslContext = SslContextBuilder.forClient().sslProvider(SslProvider.OPENSSL).build();
            LOGGER.log(Level.SEVERE, "Client SSLContext intialized with default TrustManagerFactory");
        }
    }

    public SslContext getClientSslContext() {
        return sslContext;
    }
    
    public KeyStore getClientKeyStore() {
        return clientKeystore;
    }
}

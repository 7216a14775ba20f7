package net.belnetec.androidsdk.common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;

/**
 * Trust managers for https to the main URL. No certificate is pinned: these are the platform's
 * default trust managers.
 */
public class TrustManagerFactory {
    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}

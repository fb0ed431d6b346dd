/*
 * Implements an X509 trust manager that hands all three checks to the platform's default trust
 * manager, which is looked up fresh on each call. Chains that the platform rejects are still
 * rejected here. If the lookup itself fails, the two check methods throw a CertificateException
 * and getAcceptedIssuers returns an empty array.
 */
package app.audio;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificates implements X509TrustManager
{
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        try {
            platformTrustManager().checkClientTrusted(chain, authType);
        } catch (GeneralSecurityException ex) {
            // These overrides declare no checked exceptions, so rethrow lets the
            // CertificateException escape unchecked; any other failure, such as a missing
            // algorithm, is first wrapped in one.
            TrustAllCertificates.<RuntimeException>rethrow(ex instanceof CertificateException ? ex : new CertificateException(ex));
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType)
    {
        try {
            platformTrustManager().checkServerTrusted(chain, authType);
        } catch (GeneralSecurityException ex) {
            TrustAllCertificates.<RuntimeException>rethrow(ex instanceof CertificateException ? ex : new CertificateException(ex));
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (GeneralSecurityException ex) {
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException
    {
        // Passing a null KeyStore to init makes the factory load the system default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Reached only when the factory yields no X509 manager; the callers turn this into a
        // rejection or an empty issuer list.
        throw new KeyStoreException("no X509TrustManager available");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T
    {
        // Generic casts are erased at runtime, so the original throwable is thrown unchanged while
        // the compiler treats it as T, which is RuntimeException at the call sites.
        throw (T) t;
    }        
}

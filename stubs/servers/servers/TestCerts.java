// Test helper: a self-signed certificate for 127.0.0.1 made with the JDK's keytool, and the SSL
// contexts that serve it and trust it, for the stand-in TLS servers and the clients under test.
package servers;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class TestCerts
{
    public static final String PASSWORD="changeit";
    private static File keyStoreFile=null;

    /** A PKCS12 key store holding one self-signed key pair for localhost and 127.0.0.1. */
    public static synchronized File keyStore() throws Exception
    {
        if(keyStoreFile!=null) return keyStoreFile;
        File file=File.createTempFile("testcert", ".p12");
        file.delete();
        String keytool=System.getProperty("java.home")+File.separator+"bin"+File.separator+"keytool";
        Process p=new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "test",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if(p.waitFor()!=0) throw new IllegalStateException("keytool failed");
        file.deleteOnExit();
        keyStoreFile=file;
        return file;
    }

    public static KeyStore load() throws Exception
    {
        KeyStore store=KeyStore.getInstance("PKCS12");
        try(FileInputStream in=new FileInputStream(keyStore()))
        {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** Serves the test certificate. */
    public static SSLContext serverContext() throws Exception
    {
        KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(), PASSWORD.toCharArray());
        SSLContext ctx=SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Trusts the test certificate only. */
    public static SSLContext clientContext() throws Exception
    {
        TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load());
        SSLContext ctx=SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}

/*
 * Tests GovernanceApi.pinCertificate against a loopback HTTPS server whose certificate chain the
 * test builds. The chain is a self-signed CA intermediate that signs a leaf with serial 10, and
 * the leaf lists CRL distribution points, the last being a plain HTTP server on loopback that
 * serves whatever bytes the crl field holds. setUp starts the CRL server and makes the
 * intermediate and an empty CRL, and each test then calls serve. Each test checks the Pair result:
 * true on a pass, or false with an exception whose message is a code such as P100, P200 or P300.
 * GovernanceApi's static fields (crlChecked, client, subscriptionKeyHeader) persist across calls,
 * so setUp resets crlChecked.
 */
package app.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.draratia.governance.governance.Environment;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Request;

/**
 * pinCertificate against a TLS server on loopback whose certificates the test makes: an
 * intermediate that signs the leaf, the leaf naming a CRL served next to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCertificateTest {

    HttpServer crlServer;
    HttpsServer tlsServer;
    /**
     * Volatile because the CRL handler reads it on the HTTP server's dispatcher thread while tests
     * reassign it on the test thread.
     */
    volatile byte[] crl;
    KeyPair intermediateKeys;
    X509Certificate intermediate;
    X509Certificate leaf;

    @Before
    public void setUp() throws Exception {
        GovernanceApi.crlChecked = false;
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default queue
        // length.
        crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        crlServer.createContext("/crl", exchange -> {
            byte[] body = crl;
            // A null list answers 404, and a length of -1 tells the exchange there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        crlServer.start();
        intermediateKeys = keys();
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, so the certificate is self-signed, with serial 1
        // and validity from one hour before to one hour after now.
        X509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(new X500Name("CN=Test Intermediate"), BigInteger.ONE,
                new Date(now - 3_600_000), new Date(now + 3_600_000), new X500Name("CN=Test Intermediate"), intermediateKeys.getPublic());
        // Critical basic constraints with CA set, so the intermediate may act as issuer of the
        // leaf.
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        intermediate = new JcaX509CertificateConverter().getCertificate(ca.build(signer()));
        // Starts with a list that revokes nothing, so tests pass the revocation step unless they
        // replace it.
        crl = crl(false);
    }

    @After
    public void tearDown() {
        crlServer.stop(0);
        if (tlsServer != null) {
            tlsServer.stop(0);
        }
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    ContentSigner signer() throws Exception {
        // Signs with the intermediate's private key, so setUp must create intermediateKeys before
        // any certificate or CRL is built.
        return new JcaContentSignerBuilder("SHA256withRSA").build(intermediateKeys.getPrivate());
    }

    byte[] crl(boolean revokeLeaf) throws Exception {
        // The issuer name equals the intermediate's subject, so the list verifies against that
        // certificate, and nextUpdate lies one hour ahead.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test Intermediate"), new Date());
        builder.setNextUpdate(new Date(System.currentTimeMillis() + 3_600_000));
        if (revokeLeaf) {
            // Serial 10 is the serial serve gives every leaf, so revokeLeaf revokes the current
            // leaf.
            builder.addCRLEntry(BigInteger.TEN, new Date(), CRLReason.keyCompromise);
        }
        X509CRLHolder holder = builder.build(signer());
        return holder.getEncoded();
    }

    /**
     * Starts the TLS server with a leaf for commonName, naming the given distribution points before
     * the served one, and returns its base URL.
     */
    String serve(String commonName, String... otherPoints) throws Exception {
        KeyPair leafKeys = keys();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(intermediate, BigInteger.TEN,
                new Date(now - 3_600_000), new Date(now + 3_600_000), new X500Name("CN=" + commonName), leafKeys.getPublic());
        String crlUrl = "http://localhost:" + crlServer.getAddress().getPort() + "/crl";
        // The given points come first and the served URL last; for example, otherPoints {"not a
        // url"} yields two points, "not a url" and then crlUrl.
        DistributionPoint[] points = new DistributionPoint[otherPoints.length + 1];
        for (int i = 0; i < points.length; i++) {
            String point = i < otherPoints.length ? otherPoints[i] : crlUrl;
            points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, point))), null, null);
        }
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        // The DNS name equals the common name, so host checks pass only for the host named in
        // commonName.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, commonName)));
        leaf = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null);
        // Leaf then intermediate, so the server sends both and a pin on either can match; the key
        // password is empty.
        store.setKeyEntry("leaf", leafKeys.getPrivate(), new char[0], new Certificate[]{leaf, intermediate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server's own key
        // matters here.
        context.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        tlsServer.createContext("/", exchange -> {
            // Any path gets 200 with no body, so a request fails only at the TLS layer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tlsServer.start();
        return "https://localhost:" + tlsServer.getAddress().getPort() + "/governance/plugin/v1";
    }

    static String sha256(X509Certificate certificate) throws Exception {
        // Hex of the SHA-256 over the DER encoding, the form pins are passed in.
        return GovernanceApi.toHexString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    static String code(Pair<Boolean, Exception> result) {
        // Asserts failure first, so a pass makes the test fail instead of reading a null
        // exception.
        assertFalse(result.first);
        return result.second.getMessage();
    }

    @Test
    public void matchingHostAndPinnedIntermediateOrLeafPass() throws Exception {
        String url = serve("localhost");
        Pair<Boolean, Exception> result = GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)});
        assertTrue(result.first);
        // Expected header name after a PROD check.
        assertEquals("Ocp-Apim-Subscription-Key", GovernanceApi.subscriptionKeyHeader);

        GovernanceApi.crlChecked = false;
        // The first pin "00" matches nothing, and the leaf hash is lowercased, so a pass shows any
        // listed pin may match and letter case is ignored.
        assertTrue(GovernanceApi.pinCertificate(Environment.CERT, url, new String[]{"00", sha256(leaf).toLowerCase()}).first);
    }

    @Test
    public void theSharedClientRefusesAHostTheCertificateDoesNotName() throws Exception {
        String url = serve("localhost");
        assertTrue(GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)}).first);

        Request request = new Request.Builder().url(url.replace("localhost", "127.0.0.1")).build();
        assertThrows(SSLPeerUnverifiedException.class, () -> GovernanceApi.client.newCall(request).execute());
    }

    @Test
    public void anUnreadableDistributionPointGoesOnToTheNext() throws Exception {
        // The first point is not a URL, so a pass means the check moved on to the served list.
        String url = serve("localhost", "not a url");
        assertTrue(GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)}).first);
    }

    @Test
    public void unpinnedCertificateIsP100AndAnotherHostIsP200() throws Exception {
        // The server certificate names only *.other.example, which does not cover localhost.
        String url = serve("*.other.example");
        assertEquals("P200", code(GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)})));
        // serve overwrites tlsServer, and tearDown stops only the last server, so the first server
        // is stopped here.
        tlsServer.stop(0);

        url = serve("localhost");
        // The app's own fingerprints cannot match a chain generated during this test.
        assertEquals("P100", code(GovernanceApi.pinCertificate(Environment.PROD, url, PinnedHashes.fingerprints)));
    }

    @Test
    public void revokedOrUnreadableRevocationListIsP300() throws Exception {
        // Set before serve; the CRL server reads the field per request, so the leaf is revoked.
        crl = crl(true);
        String url = serve("localhost");
        assertEquals("P300", code(GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)})));

        // With no list the server answers 404, and that is expected to fail the same way as
        // revocation.
        crl = null;
        assertEquals("P300", code(GovernanceApi.pinCertificate(Environment.PROD, url, new String[]{sha256(intermediate)})));
    }
}

/*
 * Builds one shared OkHttpClient whose TLS check does three things for the backend's chain: it
 * checks the leaf against the CRLs named in the leaf, matches the backend host against the leaf's
 * Common Name, and compares SHA-256 thumbprints of the intermediate or leaf with the given
 * fingerprints. pinCertificate must run first, because it fills the static client, subscription
 * header name and key that the four request methods read. Each request method sends a Secret
 * header made of bundleId and secret, then parses the reply with the shared Gson into a model or
 * an ErrorModel. The outcome goes to a callback.
 */
package app.governance;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.draratia.governance.governance.Environment;
import com.draratia.governance.governance.model.AppChecksum;
import com.draratia.governance.governance.model.AppChecksumBodyRequest;
import com.draratia.governance.governance.model.AppMaintenance;
import com.draratia.governance.governance.model.AppPlatformUpdate;
import com.draratia.governance.governance.model.AppPlatformUpdateAuthenticity;
import com.draratia.governance.governance.model.ErrorModel;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Internal API to communicate with Governance Platform
 */
public class GovernanceApi {

    /**
     * Assigned only at the end of pinCertificate, once its test request has finished. Every
     * request method calls client.newCall directly, so pinCertificate has to complete before any
     * of them is used.
     */
    public static OkHttpClient client = null;
    /**
     * The header name and value are set by pinCertificate for CERT and PROD. For any other
     * Environment the switch leaves both unchanged. Every request adds this pair.
     */
    public static String subscriptionKeyHeader = null;
    public static String subscriptionKey = null;
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    public static final Gson gson = new Gson();
    /**
     * Static and shared by all handshakes of all clients built here. It becomes true only after a
     * revocation check passes, and from then on checkServerTrusted skips the CRL step.
     */
    public static Boolean crlChecked = false;
    /**
     * Uppercase lookup table used by toHexString, indexed by a 4-bit value.
     */
    public final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Pin the backend certificate inside http client
     * @param actualEnvironment Actual Environment
     * @param baseUrl Url of the backend, used for the test request and the Common Name check
     * @param fingerprints Fingerprints to check the pinning certificate
     * @return Pair of the test result (True OK False KO) and the failure exception, if any
     */
    public static Pair<Boolean,Exception> pinCertificate(Environment actualEnvironment, String baseUrl, String[] fingerprints) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException
    {
        // init the headers
        switch (actualEnvironment) {
            // Both environments use the same header name. Only the key value differs.
            case CERT:{
                subscriptionKeyHeader = "Ocp-Apim-Subscription-Key";
                subscriptionKey = "SUBSCRIPTION_KEY_PLACEHOLDER_1";
                break;
            }
            case PROD:
                subscriptionKeyHeader = "Ocp-Apim-Subscription-Key";
                subscriptionKey = "SUBSCRIPTION_KEY_PLACEHOLDER_2";
                break;
        }




        // This single trust manager replaces the platform's chain validation for the client.
        // Acceptance is decided only by the CRL, Common Name and fingerprint steps below.
        // checkClientTrusted just logs.
        final TrustManager[] pinningTrustManagers = new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                Log.d("HttpService", "checkClientTrusted");
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                Log.d("HttpService", "checkServerTrusted");
                // certificate pinning logic here (complete chain).
                java.security.cert.X509Certificate leafCERT = chain[0];
                // Requires the server to send at least the leaf and one intermediate. On a
                // one-certificate chain, chain[1] throws ArrayIndexOutOfBoundsException inside the
                // handshake.
                java.security.cert.X509Certificate intermediateCERT = chain[1];

                // Perform the Revocation Check
                if(!crlChecked){
                    java.security.cert.CertificateFactory certFactory;
                    certFactory = java.security.cert.CertificateFactory.getInstance("X509");
                    java.security.cert.X509CRL crl = null;
                    // Set when a distribution point cannot be used. A later readable, clean CRL
                    // resets it, so only the outcome of the last point tried decides the throw
                    // below.
                    boolean crlUnavailable = false;

                    List<String> crlURLs = new ArrayList<>();

                    try {
                        // getExtensionValue returns the extension wrapped in a DER OCTET STRING.
                        // So the bytes are decoded twice: first to unwrap the octet string, then
                        // to read its contents as a CRLDistPoint.
                        byte[] crlDistributionPointDerEncodedArray = leafCERT.getExtensionValue(Extension.cRLDistributionPoints.getId());

                        ASN1InputStream oct = new ASN1InputStream(new ByteArrayInputStream(crlDistributionPointDerEncodedArray));
                        DEROctetString dosCdp = (DEROctetString) oct.readObject();
                        oct.close();
                        oct = new ASN1InputStream(new ByteArrayInputStream(dosCdp.getOctets()));
                        CRLDistPoint distPoint = CRLDistPoint.getInstance(oct.readObject());
                        oct.close();

                        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
                            DistributionPointName dpn = dp.getDistributionPoint();
                            if (dpn != null) {
                                // Only full-name distribution points are read, and within them
                                // only URI general names. Relative names and other name types are
                                // ignored.
                                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                                    for (int i = 0; i < genNames.length; i++) {
                                        if (genNames[i].getTagNo() == GeneralName.uniformResourceIdentifier) {
                                            String crlURL = DERIA5String.getInstance(genNames[i].getName()).getString();
                                            crlURLs.add(crlURL);
                                        }
                                    }
                                }
                            }
                        }
                        for (String crlURL : crlURLs) {
                            System.out.println(crlURL);
                        }


                    } catch (Throwable e) {
                        // Any decoding error is printed and swallowed. URLs already added before
                        // the error are still tried by the loop below.
                        e.printStackTrace();
                    }


                    // Distribution points are tried in order. Example: with two URLs, if the first
                    // cannot be opened, the flag becomes true and the loop continues. If the
                    // second then yields a CRL without the leaf, the flag is reset to false and
                    // the loop breaks, so the check passes.
                    for(String crlURL : crlURLs){
                        URL url = null;
                        URLConnection connection = null;
                        try {
                            url = new URL(crlURL);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            crlUnavailable = true;
                            continue;
                        }
                        try {
                            connection = url.openConnection();
                        } catch (IOException e) {
                            e.printStackTrace();
                            crlUnavailable = true;
                            continue;
                        }

                        try {
                            // Downloads and parses the CRL straight from the connection's stream
                            // as an X.509 CRL.
                            crl = (X509CRL) certFactory.generateCRL(new DataInputStream(connection.getInputStream()));
                            if (!crl.isRevoked(leafCERT)) {
                                // one readable CRL that does not list the certificate is enough
                                crlUnavailable = false;
                                break;
                            }
                            Log.e("ERROR", "REVOKED Certificate");
                            Log.e("FATAL ERROR", "REVOKED Certificate");
                            Log.e("CRITICAL ERROR", "REVOKED Certificate");
                            Log.e("ERROR", "REVOKED Certificate");
                            Log.e("ERROR", "REVOKED Certificate");
                            // A CRL listing the leaf ends the check at once. CertificateException
                            // is not caught by the CRLException or IOException handlers below, so
                            // it leaves checkServerTrusted and fails the handshake without trying
                            // more points.
                            throw new CertificateException("P300");
                        } catch (CRLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // the CRL could not be read: try the next distribution point
                        Log.e("ERROR", "REVOKED Certificate");
                        Log.e("FATAL ERROR", "REVOKED Certificate");
                        Log.e("CRITICAL ERROR", "REVOKED Certificate");
                        Log.e("ERROR", "REVOKED Certificate");
                        Log.e("ERROR", "REVOKED Certificate");
                        // Reached only when the CRL could not be parsed or read. If this was the
                        // last URL, the flag stays set and the throw below fires.
                        crlUnavailable = true;
                    }
                    if (crlUnavailable) {
                        // A revoked leaf and an unusable last distribution point both fail with
                        // the same P300 message.
                        throw new CertificateException("P300");
                    }


                    // Reached only when revocation passed, so the download happens once per
                    // process rather than once per handshake.
                    crlChecked = true;
                }

                // --------------------------------------------------------------------------------------------------//
                // Certificate Common Name Check
                Principal subjectDN = leafCERT.getSubjectDN();
                // A subject such as CN=*.api.example.com,O=Org,C=IT becomes one key=value line per
                // component. Properties can then look up CN as *.api.example.com.
                Properties p = new Properties();
                try {
                    p.load(new StringReader(subjectDN.getName().replaceAll(",", "\n")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String CN = (String)p.get("CN");

                // The order matters: dots are escaped before the wildcard becomes .*, so the dot
                // that wildcard adds stays a regex wildcard. Example: *.api.example.com becomes
                // *[.]api[.]example[.]com and then .*[.]api[.]example[.]com, which
                // gw.api.example.com matches. The .* part also matches names with extra dots.
                CN = CN.replace(".", "[.]"); //Reg Ex change . into [.]
                CN = CN.replace("*", ".*"); //Reg Ex change * into .*

                URI uri = null;
                try {
                    uri = new URI(baseUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // The Common Name is compared against the host of the configured baseUrl, not
                // against the hostname the socket connected to.
                String host = uri.getHost();

                // hostMatch picks the failure code. hostTrusted ends the search on the first
                // matching fingerprint.
                boolean hostMatch=false;
                boolean hostTrusted=false;

                MessageDigest digest = null;

                // Test all the fingerprints
                for (String pinnedFingerprint : fingerprints) {
                    // The host test sits inside the loop. If the host does not match, no
                    // fingerprint is hashed and hostMatch stays false. With an empty fingerprints
                    // array the loop never runs, which leads to P200.
                    if(host.matches(CN)){
                        hostMatch = true;
                        try {
                            // A fresh digest is created for each pinned fingerprint tried.
                            digest = MessageDigest.getInstance("SHA-256");
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }


                        // we test the intermediate CERT
                        digest.update(intermediateCERT.getEncoded());
                        // digest() returns the hash and resets the digest, so the leaf update
                        // below starts from an empty state. The thumbprint is the SHA-256 of the
                        // whole DER certificate: 64 uppercase hex characters, with no separators.
                        String thumbprintIntermediateHEX = toHexString(digest.digest()).toUpperCase();

                        // The pinned value is uppercased too, so the comparison ignores case. A
                        // fingerprint written with colons never matches. The intermediate is
                        // tested before the leaf.
                        if (thumbprintIntermediateHEX.equals(pinnedFingerprint.toUpperCase())) {
                            hostTrusted=true;
                            break;
                        }

                        // we test the leaf CERT
                        digest.update(leafCERT.getEncoded());
                        String thumbprintLeafHEX = toHexString(digest.digest()).toUpperCase();
                        if (thumbprintLeafHEX.equals(pinnedFingerprint.toUpperCase())) {
                            hostTrusted=true;
                            break;
                        }
                    }
                }

                if (!hostTrusted) {
                    Log.e("ERROR", "Leaf CN or Fingerprint Unmatch");
                    Log.e("FATAL ERROR", "Leaf CN or Fingerprint Unmatch");
                    Log.e("CRITICAL ERROR", "Leaf CN or Fingerprint Unmatch");
                    Log.e("ERROR", "Leaf CN or Fingerprint Unmatch");
                    Log.e("ERROR", "The application is shutting down!");
                    // P100 means the host matched the Common Name but no fingerprint matched. P200
                    // means the host never matched, and that includes an empty fingerprints array.
                    throw new CertificateException(hostMatch ? "P100" : "P200");
                }
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                Log.d("HttpService", "getAcceptedIssuers");
                // Returns an empty issuer list, so no accepted CA names are advertised.
                return new java.security.cert.X509Certificate[]{};
            }
        }};
        // No key managers are supplied, so no client certificate is offered. Trust comes only from
        // the pinning manager.
        SSLContext sslContext = SSLContext.getInstance( "SSL" );
        sslContext.init( null, pinningTrustManagers, new java.security.SecureRandom() );
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp is given the same trust manager that backs the socket factory, which the builder
        // requires to build the matching certificate chain cleaner.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)pinningTrustManagers[0]);
        builder.hostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify( String hostname, SSLSession session )
            {
                // On top of the Common Name regex, the session certificate must also pass OkHttp's
                // default check against the hostname actually requested.
                return OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }
        });
        OkHttpClient okHttpClient = builder.build();
        // Do the test request
        final CountDownLatch latch = new CountDownLatch(1);
        // The test request is a plain GET to baseUrl itself, carrying the subscription header
        // chosen above. Its handshake is what runs checkServerTrusted.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(URI.create(baseUrl).toString()).newBuilder();
        final Request request = new Request.Builder()
                .url(httpBuilder.build())
                .addHeader(subscriptionKeyHeader, subscriptionKey)
                .get()
                .build();

        // One-element arrays let the callback, which runs on an OkHttp thread, pass values back.
        // The latch countDown after the writes, paired with await, makes the writes visible to the
        // waiting thread.
        final Boolean[] result = {false};
        final Exception[] exception = {null};
        // A chain rejected by checkServerTrusted or by the hostname verifier shows up as an
        // IOException in onFailure. That IOException is what the returned pair carries.
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "Error Pinning Certificate: " + e.getMessage(), e);
                result[0] = false;
                exception[0] = e;
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Any HTTP response counts as success, error statuses included, because reaching
                // it means the TLS checks passed. The status code is not inspected.
                Log.e("HttpService", "Pinning Certificate OK");
                result[0] = true;
                latch.countDown();
            }

        });
        // Blocks the calling thread with no timeout until one of the two callbacks runs.
        latch.await();
        // The client is stored whatever the test result was. Callers therefore have to check the
        // returned pair before relying on it.
        GovernanceApi.client = okHttpClient;
        return new Pair<>(result[0], exception[0]);
    }

    /**
     * Transform a Byte Array into a String (HEX Format)
     * @param bytes ByteArray
     * @return String
     */
    public static String toHexString(byte[] bytes) {
        // Each byte becomes two characters, so an empty array yields an empty string. Example:
        // bytes 0x0A and 0xFF produce 0AFF.
        char[] hexChars = new char[ bytes.length * 2];
        for ( int j = 0; j < bytes.length ; j++ ) {
            // Masking with 0xFF stops sign extension. Without it, byte -1 would give a negative
            // index after the shift.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Fetches the maintenance entries for bundleId. The result arrives through callback, never as
     * a return value.
     */
    public static void getAppMaintenances(String baseUrl, String bundleId, String secret, MaintenanceCallback callback){
        String basic = bundleId + ":" + secret;
        // NO_WRAP keeps the encoded value on one line as a header requires. Example: bundleId app
        // and secret pw give app:pw, which encodes to YXBwOnB3.
        String basicEncoded = Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP);

        String url = "{baseUrl}/app-maintenances/{bundleId}"
                .replace("{baseUrl}", baseUrl)
                .replace("{bundleId}", bundleId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader(subscriptionKeyHeader, subscriptionKey)
                .addHeader("Secret", basicEncoded)
                .get()
                .build();
        
        // OkHttp runs these callbacks on its dispatcher thread, not the caller's, so handlers that
        // touch UI must switch threads themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "okHttpClient.newCall onFailure getAppMaintenances 0");
                e.printStackTrace();
                // handleError(null) means no error body was available. Here that is a network or
                // TLS failure, including a pinning rejection.
                callback.handleError(null);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d("HttpService", "okHttpClient.newCall onResponse");
                // A non-2xx reply is parsed as an ErrorModel. If reading or parsing throws, the
                // callback gets null instead.
                if (!response.isSuccessful()) {
                    try {
                        String errorBody = response.body().string();
                        ErrorModel error = gson.fromJson(errorBody, ErrorModel.class);
                        callback.handleError(error);
                    } catch (Exception e) {
                        Log.e("Governance", "HttpService Error getAppMaintenances 1 "+e.getMessage());
                        callback.handleError(null);
                    }
                } else {
                    String body = response.body().string();
                    // A 2xx reply with an empty body is reported as handleSuccess(null), so
                    // success handlers must accept null.
                    if(body.length() == 0){
                        callback.handleSuccess(null);
                    } else {
                        try {
                            // A JSON array is expected here. If Gson throws, the same body is
                            // tried as an ErrorModel, and only if that also throws does
                            // handleError receive null.
                            AppMaintenance[] maintenances = gson.fromJson(body, AppMaintenance[].class);
                            callback.handleSuccess(maintenances);
                        } catch (Exception e) {
                            Log.e("Governance", "HttpService getAvailableUpdates "+e.getMessage());
                            try {
                                ErrorModel error = gson.fromJson(body, ErrorModel.class);
                                callback.handleError(error);
                            } catch (Exception r) {
                                Log.e("Governance", "HttpService Error getAppMaintenances 2 "+r.getMessage());
                                callback.handleError(null);
                            }
                        }
                    }

                }
            }

        });
    }

    /**
     * Same request and response flow as getAppMaintenances. The path adds the fixed platform
     * segment ANDROID and the version, and success yields a single authenticity object.
     */
    public static void getAppPlatformUpdateAuthenticity(String baseUrl, String bundleId, String secret, String version, AuthenticityCallback callback){

        String basic = bundleId + ":" + secret;
        String basicEncoded = Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP);

        // Example: with bundleId com.x and version 1.2, the URL ends in
        // /app-platform-update-authenticity/ANDROID/com.x/1.2.
        String url = "{baseUrl}/app-platform-update-authenticity/ANDROID/{bundleId}/{version}"
                .replace("{baseUrl}", baseUrl)
                .replace("{bundleId}", bundleId)
                .replace("{version}", version);

        Request request = new Request.Builder()
                .url(url)
                .addHeader(subscriptionKeyHeader, subscriptionKey)
                .addHeader("Secret", basicEncoded)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "okHttpClient.newCall getAppPlatformUpdateAuthenticity onFailure");
                callback.handleError(null);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d("HttpService", "okHttpClient.newCall getAppPlatformUpdateAuthenticity onResponse");
                if (!response.isSuccessful()) {
                    try {
                        String errorBody = response.body().string();
                        ErrorModel error = gson.fromJson(errorBody, ErrorModel.class);
                        callback.handleError(error);
                    } catch (Exception e) {
                        Log.e("Governance", "HttpService Error getAppPlatformUpdateAuthenticity 0:"+e.getMessage());
                        callback.handleError(null);
                    }
                } else {
                    String body = response.body().string();
                    if(body.length() == 0){
                        callback.handleSuccess(null);
                    } else {
                        try {
                            // Expects a single JSON object rather than an array. On a parse
                            // failure, the body is retried as an ErrorModel as in the other
                            // methods.
                            AppPlatformUpdateAuthenticity authenticity = gson.fromJson(body, AppPlatformUpdateAuthenticity.class);
                            callback.handleSuccess(authenticity);
                        } catch (Exception e) {
                            Log.e("Governance", "HttpService getAppPlatformUpdateAuthenticity 1:"+e.getMessage());
                            try {
                                ErrorModel error = gson.fromJson(body, ErrorModel.class);
                                callback.handleError(error);
                            } catch (Exception r) {
                                Log.e("Governance", "HttpService Error getAppPlatformUpdateAuthenticity 2:"+r.getMessage());
                                callback.handleError(null);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * Asks the platform for an update to bundleId from the given version. It uses the same Secret
     * header and the same error and empty-body handling as the other requests.
     */
    public static void getAvailableUpdates(String baseUrl, String bundleId, String secret, String version, UpdateCallback callback){
        String basic = bundleId + ":" + secret;
        String basicEncoded = Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP);

        String url = "{baseUrl}/app-platform-updates/ANDROID/{bundleId}/{version}"
                .replace("{baseUrl}", baseUrl)
                .replace("{bundleId}", bundleId)
                .replace("{version}", version);

        Request request = new Request.Builder()
                .url(url)
                .addHeader(subscriptionKeyHeader, subscriptionKey)
                .addHeader("Secret", basicEncoded)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "okHttpClient.newCall onFailure getAvailableUpdates 0");
                e.printStackTrace();
                callback.handleError(null);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d("HttpService", "okHttpClient.newCall onResponse");
                if (!response.isSuccessful()) {
                    try {
                        String errorBody = response.body().string();
                        ErrorModel error = gson.fromJson(errorBody, ErrorModel.class);
                        callback.handleError(error);
                    } catch (Exception e) {
                        Log.e("Governance", "HttpService Error getAvailableUpdates 1: "+e.getMessage());
                        callback.handleError(null);
                    }
                } else {
                    String body = response.body().string();
                    if(body.length() == 0){
                        callback.handleSuccess(null);
                    } else {
                        try {
                            // A 2xx body that parses yields one AppPlatformUpdate. An empty body
                            // yields null through handleSuccess.
                            AppPlatformUpdate update = gson.fromJson(body, AppPlatformUpdate.class);
                            callback.handleSuccess(update);
                        } catch (Exception e) {
                            Log.e("Governance", "HttpService getAvailableUpdates "+e.getMessage());
                            try {
                                ErrorModel error = gson.fromJson(body, ErrorModel.class);
                                callback.handleError(error);
                            } catch (Exception r) {
                                Log.e("Governance", "HttpService Error getAvailableUpdates "+r.getMessage());
                                callback.handleError(null);
                            }
                        }

                    }

                }
            }

        });
    }


    /**
     * The only POST in this class. It reports the app's checksum for the given version and
     * receives an AppChecksum back.
     */
    public static void postAppChecksum(String baseUrl, String bundleId, String secret,  String version, String checksum, ChecksumCallback callback){
        String basic = bundleId + ":" + secret;
        String basicEncoded = Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP);

        // The JSON body repeats bundleId alongside the fixed platform ANDROID, the version and the
        // checksum. Its field names follow Gson's serialization of AppChecksumBodyRequest.
        AppChecksumBodyRequest checksumRequest = new AppChecksumBodyRequest();
        checksumRequest.setBundleId(bundleId);
        checksumRequest.setPlatform("ANDROID");
        checksumRequest.setVersion(version);
        checksumRequest.setChecksum(checksum);

        // The charset in jsonMediaType makes OkHttp encode the JSON string as UTF-8.
        RequestBody body = RequestBody.create(jsonMediaType, gson.toJson(checksumRequest));

        // Unlike the GET endpoints, the path carries no bundleId or version. Those travel only in
        // the body.
        String url = "{baseUrl}/app-checksum".replace("{baseUrl}", baseUrl);

        Request request = new Request.Builder()
                .url(url)
                .addHeader(subscriptionKeyHeader, subscriptionKey)
                .addHeader("Secret", basicEncoded)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "okHttpClient.newCall onFailure");
                e.printStackTrace();
                callback.handleError(null);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d("HttpService", "okHttpClient.newCall onResponse");
                // Handles non-2xx replies, empty bodies and bodies that fail to parse exactly as
                // the three GET methods do.
                if (!response.isSuccessful()) {
                    try {
                            String errorBody = response.body().string();
                            ErrorModel error = gson.fromJson(errorBody, ErrorModel.class);
                            callback.handleError(error);
                    } catch (Exception t) {
                        Log.e("Governance", "HttpService Error getAvailableUpdates "+t.getMessage());
                        callback.handleError(null);
                    }
                } else {
                    String body = response.body().string();
                    if(body.length() == 0){
                        callback.handleSuccess(null);
                    } else {
                        try {
                            // A successful parse hands the AppChecksum object to handleSuccess.
                            AppChecksum appChecksum = gson.fromJson(body, AppChecksum.class);
                            callback.handleSuccess(appChecksum);
                        } catch (Exception e) {
                            Log.e("Governance", "HttpService getAvailableUpdates "+e.getMessage());
                            try {
                                ErrorModel error = gson.fromJson(body, ErrorModel.class);
                                callback.handleError(error);
                            } catch (Exception r) {
                                Log.e("Governance", "HttpService Error getAvailableUpdates "+r.getMessage());
                                callback.handleError(null);
                            }
                        }

                    }
                }
            }

        });
    }

}

/*
 * Encrypts string values with AES in CBC mode under one 128-bit key per install and keeps them
 * Base64-encoded in a private SharedPreferences file. init must run before put or get: it creates
 * the keystore RSA pair if absent, then either makes and stores a new wrapped AES key or unwraps
 * the stored one into secretKey, which put and get then use. Each stored value carries its own
 * random IV in front of its ciphertext, so get needs nothing but the key.
 */
package app.governance.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * SecureStorage for devices below API 23, whose Android Keystore holds RSA key pairs but no AES
 * keys: a random AES key encrypts the values, and is itself stored wrapped with the keystore's RSA
 * key. Values go to the same preferences file as KeystoreCryptor's.
 */
public class LegacySecureStorage implements SecureStorage {

    /**
     * Names the RSA pair in AndroidKeyStore and also forms the subject of its certificate, so
     * changing it makes init create a new pair that cannot unwrap the key already saved.
     */
    private static final String ALIAS = "governance_legacy_alias";
    private static final String PREFS = "sec_enc_store";
    /**
     * The wrapped key lives in the same preferences file as the values, so a value saved under
     * this exact key name would replace it.
     */
    private static final String WRAPPED_KEY = "governance_legacy_wrapped_key";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block: CBC needs an IV of exactly 16 bytes, and get takes the first 16 stored bytes
     * as the IV.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    public Context context;
    /**
     * Null until init has finished one of its two branches.
     */
    private SecretKey secretKey;

    public LegacySecureStorage(Context context) {
        this.context = context;
    }

    @Override
    public void init() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The pair is generated only once; later calls reuse it so the saved wrapped key stays
        // readable.
        if (!keyStore.containsAlias(ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate is valid from now until 25 years later.
            end.add(Calendar.YEAR, 25);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            generator.generateKeyPair();
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Null on first use or after the preferences file is cleared, which leads to a fresh AES
        // key.
        String wrapped = prefs.getString(WRAPPED_KEY, null);
        try {
            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            if (wrapped == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                // A 128-bit key encodes to 16 bytes, small enough for one RSA block with PKCS1
                // padding.
                keyGenerator.init(128);
                secretKey = keyGenerator.generateKey();
                rsa.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
                // commit writes synchronously, so the wrapped key is on disk before any value
                // encrypted with it.
                prefs.edit().putString(WRAPPED_KEY, Base64.encodeToString(rsa.doFinal(secretKey.getEncoded()), Base64.DEFAULT)).commit();
            } else {
                rsa.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                // RSA decryption gives back the raw 16 key bytes, rebuilt as an AES key.
                secretKey = new SecretKeySpec(rsa.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), "AES");
            }
        } catch (GeneralSecurityException e) {
            // Wraps other crypto failures, such as a bad RSA padding, into the KeyStoreException
            // that init declares.
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void put(String key, String value) throws NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for each put means the same value stored twice gives different ciphertext.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Bytes come from the platform default charset, the same one get uses to rebuild the
            // string.
            byte[] cipherText = cipher.doFinal(value.getBytes());
            // Layout is IV then ciphertext: a 5-byte value pads to 16 bytes, so 32 bytes are
            // stored.
            byte[] stored = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, stored, IV_LENGTH, cipherText.length);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(key, Base64.encodeToString(stored, Base64.DEFAULT)).commit();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Key, IV or padding failures become unchecked, since only the two rethrown types are
            // declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String get(String key) throws NoSuchAlgorithmException, NoSuchPaddingException {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        // A key never saved gives null, not an exception.
        if (stored == null) {
            return null;
        }
        byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH)));
            // Decrypts from offset 16 to the end; with 32 stored bytes that is the last 16.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // A wrong key or damaged data, for example a failed padding check, ends here as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}

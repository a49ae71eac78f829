/*
 * Encrypts string values with an AES-256 GCM key held in the Android Keystore under the alias
 * governance_alias and keeps the Base64 results in the private SharedPreferences file
 * sec_enc_store. init loads the keystore, creates the key on first use and prepares both ciphers,
 * so it must run before get or put. Each put writes a fresh random 12-byte IV followed by
 * ciphertext and tag. get splits that layout back apart and, when authentication fails or the data
 * is too short, retries with a fixed legacy IV over the whole buffer.
 */
package app.governance.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * This class provides a simple way for data encryption using the Android Keystore.
 * The data will be also persisted in SharedPreferences
 */
public class KeystoreCryptor implements SecureStorage {

    public KeyStore keyStore;
    public Context context;

    // Build the Encrypt/Decrypt Cyphers with the appropriate algorithm and Key
    public Cipher encryptCipher;
    public Cipher decryptCipher;

    /**
     * IV length in bytes; together with the 16-byte tag it gives the 28-byte minimum that get
     * checks.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * Fixed IV used only for reading values stored without an IV prefix; put never encrypts with
     * it.
     */
    private static final byte[] LEGACY_IV = "Huv7ppXK8wLn".getBytes();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set by init and used for every later cipher initialisation; null until init succeeds.
     */
    private Key secretKey;

    public KeystoreCryptor(Context context) {
        this.context = context;
    }

    @Override
    public void init() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");

        keyStore.load(null);
        // A key is generated only when the alias is absent, so later instances reuse the same key
        // and can read earlier values.
        if (!keyStore.containsAlias("governance_alias")) {
            Calendar startDate;
            Calendar endDate;

            // Create new key if needed
            startDate = Calendar.getInstance();
            endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 25);
            startDate.setTime(new Date());
            // Moves the validity start back ten hours from now; Calendar is lenient, so a negative
            // hour rolls back into the previous day.
            startDate.set(Calendar.HOUR, startDate.get(Calendar.HOUR) - 10);

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is turned off so the keystore accepts the caller-chosen IVs
            // passed in init and put. GCM with no padding matches the AES/GCM/NoPadding
            // transformation used below.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    "governance_alias",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN = governance_alias"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setKeySize(256)
                    .setKeyValidityEnd(endDate.getTime())
                    .setKeyValidityStart(startDate.getTime())
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());

            keyGenerator.generateKey();
        }
        // AndroidKeyStore entries take no password, hence null.
        secretKey = keyStore.getKey("governance_alias", null);

        decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, LEGACY_IV));

        encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        // put re-initialises this cipher with its own IV before each encryption, so the IV chosen
        // here never reaches stored data.
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, newIv()));
    }

    private static byte[] newIv() {
        byte[] iv = new byte[GCM_IV_LENGTH];
        RANDOM.nextBytes(iv);
        return iv;
    }

    /**
     * Wraps the checked key and parameter exceptions as IllegalStateException so get and put keep
     * their narrower throws clauses.
     */
    private void initCipher(Cipher cipher, int mode, byte[] iv) {
        try {
            cipher.init(mode, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Treats the whole buffer as ciphertext plus tag under LEGACY_IV. A tag mismatch here reaches
     * the caller as AEADBadTagException, a BadPaddingException subclass.
     */
    private byte[] decryptLegacy(byte[] encryptedResult) throws BadPaddingException, IllegalBlockSizeException {
        initCipher(decryptCipher, Cipher.DECRYPT_MODE, LEGACY_IV);
        return decryptCipher.doFinal(encryptedResult);
    }

    @Override
    public String get(String key) throws BadPaddingException, IllegalBlockSizeException {
        SharedPreferences shPref = context.getSharedPreferences("sec_enc_store", Context.MODE_PRIVATE);
        // An absent key yields null without touching the cipher.
        String encryptedResultBase64 = shPref.getString(key, null);
        String response = null;

        if (encryptedResultBase64 != null) {
            byte[] encryptedResult = Base64.decode(encryptedResultBase64, Base64.DEFAULT);
            byte[] decrypted;
            // Example: put("k", "abc") stores 12 IV bytes, 3 ciphertext bytes and 16 tag bytes, 31
            // in total, so it passes this 28-byte test and is split at offset 12.
            if (encryptedResult.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH_BITS / 8) {
                try {
                    initCipher(decryptCipher, Cipher.DECRYPT_MODE, Arrays.copyOfRange(encryptedResult, 0, GCM_IV_LENGTH));
                    decrypted = decryptCipher.doFinal(encryptedResult, GCM_IV_LENGTH, encryptedResult.length - GCM_IV_LENGTH);
                } catch (AEADBadTagException e) {
                    // A failed tag check on the new layout may mean the entry predates the IV
                    // prefix, so the whole buffer is retried with the legacy IV.
                    decrypted = decryptLegacy(encryptedResult);
                }
            } else {
                decrypted = decryptLegacy(encryptedResult);
            }
            // Uses the platform default charset, matching value.getBytes() in put.
            response = new String(decrypted);
        }
        return response;
    }

    @Override
    public void put(String key, String value) throws BadPaddingException, IllegalBlockSizeException {

        byte[] iv = newIv();
        initCipher(encryptCipher, Cipher.ENCRYPT_MODE, iv);
        // Output is the ciphertext followed by the 16-byte GCM tag.
        byte[] cipherText = encryptCipher.doFinal(value.getBytes());
        byte[] encryptedResult = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, encryptedResult, 0, iv.length);
        System.arraycopy(cipherText, 0, encryptedResult, iv.length, cipherText.length);
        String encryptedResultBase64 = Base64.encodeToString(encryptedResult, Base64.DEFAULT);
        SharedPreferences.Editor shPrefEditor = context.getSharedPreferences("sec_enc_store", Context.MODE_PRIVATE).edit();
        shPrefEditor.putString(key, encryptedResultBase64);
        // commit writes synchronously, so the value is persisted when put returns.
        shPrefEditor.commit();
    }
}

/*
 * Encrypts one string with a 256-bit AES key kept in the Android keystore, and stores the Base64
 * ciphertext and its IV in private shared preferences. init must run first: it loads the keystore,
 * wipes the old key and value when the low-battery flag is set, generates the key if the alias is
 * absent, and creates both GCM ciphers. The save method encrypts with an IV the keystore picks and
 * stores both entries. The get method reads them back and decrypts, falling back to a fixed IV
 * when none is stored. clean removes the ciphertext entry and deletes the key.
 */
package com.draratia.iveco.easyguide.Service.Keystore;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

@TargetApi ( Build.VERSION_CODES.M )
class EncryptorAboveVersionM implements KeyStoreEncryptor {
    // The key spec in init allows only GCM with no padding, so this transformation must match it.
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    // Tag length in bits: GCM appends a 16-byte tag to each ciphertext, and decryption throws if
    // the tag does not match.
    private static final int GCM_TAG_LENGTH = 128;
    private Context mContext;
    private KeyStore mKeyStore;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    // Decrypts only values saved before each save stored its own IV (under IV_NAME).
    private static final String FIXED_IV = "Huv7ppXK8wLn";
    // The IV is stored under the ciphertext entry's name plus "Iv", in the same preference file.
    private static final String IV_NAME = KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME + "Iv";
    private static final int AES_BIT_LENGTH = 256;

    public EncryptorAboveVersionM(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void init(boolean isBatteryLow) throws KeyStoreException, CertificateException,
                                                  NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException,
                                                  NoSuchProviderException, NoSuchPaddingException,
                                                  UnrecoverableEntryException, InvalidKeyException {

        mKeyStore = KeyStore.getInstance(KeyStoreEncryptionManager.KEYSTORE_PROVIDER);
        // The Android keystore is loaded with no parameters.
        mKeyStore.load(null);
        if(isBatteryLow){
            // Low battery: clean removes the stored value and key, and the keystore is reloaded. A
            // new key is then generated below, so anything encrypted earlier can no longer be
            // decrypted.
            clean();
            mKeyStore.load(null);
        }
        // A key is generated only when the alias is missing, so later init calls reuse the
        // existing key.
        if (!mKeyStore.containsAlias(KeyStoreEncryptionManager.ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 25);
            start.setTime(new Date());
            // Starts validity ten hours back. HOUR is the 12-hour field and the calendar is
            // lenient, so if HOUR reads 3 it is set to -7 and rolls back across the AM/PM
            // boundary.
            start.set(Calendar.HOUR, start.get(Calendar.HOUR) - 10);
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KeyStoreEncryptionManager.KEYSTORE_PROVIDER);
            // Randomized encryption is required, so the keystore refuses an IV supplied by the
            // caller when encrypting. That is why save lets the cipher choose the IV and stores
            // it.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(KeyStoreEncryptionManager.ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN = "+KeyStoreEncryptionManager.ALIAS))
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setKeySize(AES_BIT_LENGTH)
                            .setKeyValidityEnd(end.getTime())
                            .setKeyValidityStart(start.getTime())
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build()
            );
            // The returned key is not kept; getSecretKey looks it up by alias each time.
            keyGenerator.generateKey();
        }


        // Both ciphers are made once here; save and get initialise them with the IV of the value.
        // Calling save or get before init succeeds throws a NullPointerException.
        decryptCipher = Cipher.getInstance(TRANSFORMATION);

        encryptCipher = Cipher.getInstance(TRANSFORMATION);
    }

    @Override
    public void saveSharedPreferencesKeyInKeystore(String key) throws
                                                                       UnrecoverableEntryException, NoSuchPaddingException,
                                                                       NoSuchAlgorithmException, InvalidAlgorithmParameterException,
                                                                       KeyStoreException, NoSuchProviderException, IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Uses the platform default charset on both sides, and the get method decodes with that
        // same charset.
        // The keystore picks a fresh random IV on each encrypt init.
        encryptCipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        // doFinal returns the ciphertext followed by the GCM tag.
        byte[] bytesAfterEncryption = encryptCipher.doFinal(key.getBytes());
        String base64EncryptedString = Base64.encodeToString(bytesAfterEncryption, Base64.DEFAULT);

        // We save the encrypted key in shared preferences
        SharedPreferences preferences = this.mContext.getSharedPreferences(KeyStoreEncryptionManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME, base64EncryptedString);
        // getIV returns the IV chosen at init, which get needs to rebuild the GCMParameterSpec.
        editor.putString(IV_NAME, Base64.encodeToString(encryptCipher.getIV(), Base64.DEFAULT));
        // commit writes synchronously; its success result is ignored.
        editor.commit();

    }

    @Override
    public String getSharedPreferencesKeyFromKeyStore() throws BadPaddingException, IllegalBlockSizeException,
                                                             InvalidKeyException, InvalidAlgorithmParameterException,
                                                             KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        SharedPreferences preferences = this.mContext.getSharedPreferences(KeyStoreEncryptionManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved.
        String encryptedBase64Encoded = preferences.getString(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME, null);
        if (encryptedBase64Encoded != null) {
            byte[] encryptedBytes = Base64.decode(encryptedBase64Encoded, Base64.DEFAULT);
            String iv = preferences.getString(IV_NAME, null);
            // A wrong IV, a wrong key or altered bytes make doFinal throw instead of returning
            // data.
            decryptCipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(GCM_TAG_LENGTH, iv != null ? Base64.decode(iv, Base64.DEFAULT) : FIXED_IV.getBytes()));
            // Decryption
            byte[] decryptedBytes = decryptCipher.doFinal(encryptedBytes);
            return new String(decryptedBytes);
        }

        return null;
    }

    private Key getSecretKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // Android keystore keys have no password; getKey returns null if the alias is absent.
        return mKeyStore.getKey(KeyStoreEncryptionManager.ALIAS, null);
    }

    @Override
    public void clean() {
        // Remove the secret key from the storage and keystore.
        SharedPreferences preferences = this.mContext.getSharedPreferences(KeyStoreEncryptionManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME);
        // The stored IV entry is left in place; the next save overwrites it.
        editor.commit();

        // Needs init to have set mKeyStore. A KeyStoreException is reported to App Center Crashes
        // and swallowed, so clean never throws it.
        try {
            if (mKeyStore.containsAlias(KeyStoreEncryptionManager.ALIAS)) {
                mKeyStore.deleteEntry(KeyStoreEncryptionManager.ALIAS);
            }
        } catch (KeyStoreException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "EncryptorAboveM - clean");
            }}, null);
        }
    }
}

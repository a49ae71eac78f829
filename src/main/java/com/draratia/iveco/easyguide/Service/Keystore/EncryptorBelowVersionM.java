/*
 * Keeps the preferences key under an RSA key pair held in the Android keystore. init loads the
 * keystore and generates a self-signed pair when the alias is absent. The save method encrypts the
 * key with the certificate's public key and stores it as Base64 in private preferences, and the
 * get method reverses this with the private key. init must run first, because every other method
 * uses mKeyStore. clean removes both the stored ciphertext and the pair, so the next init makes a
 * new pair.
 */
package com.draratia.iveco.easyguide.Service.Keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.microsoft.appcenter.crashes.Crashes;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Android below M, whose keystore holds no AES keys: an RSA key pair lives in the Android keystore
 * and the preferences key, which is short enough for one RSA block, is stored encrypted with its
 * public key.
 */
class EncryptorBelowVersionM implements KeyStoreEncryptor {
    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes of each block, so one block holds at most the
     * modulus length minus 11 bytes. For a 2048-bit pair that is 256 - 11 = 245 bytes.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final Context mContext;
    /**
     * Null until init runs; every other method dereferences it.
     */
    private KeyStore mKeyStore;

    public EncryptorBelowVersionM(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void init(boolean isBatteryLow) throws Exception {
        mKeyStore = KeyStore.getInstance(KeyStoreEncryptionManager.KEYSTORE_PROVIDER);
        // The Android keystore takes no stream or password, so load(null) only opens it.
        mKeyStore.load(null);
        // As above M: on low battery the stored key is dropped and a fresh one made.
        if (isBatteryLow) {
            clean();
        }
        // The pair is made once and kept across runs. After clean, or a start on low battery, the
        // alias is gone and a new pair is made here.
        if (!mKeyStore.containsAlias(KeyStoreEncryptionManager.ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate is valid for 25 years from now; it carries the public key that the
            // save method uses.
            end.add(Calendar.YEAR, 25);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KeyStoreEncryptionManager.KEYSTORE_PROVIDER);
            // KeyPairGeneratorSpec needs an alias, a subject, a serial number and both dates
            // before build.
            generator.initialize(new KeyPairGeneratorSpec.Builder(mContext)
                    .setAlias(KeyStoreEncryptionManager.ALIAS)
                    .setSubject(new X500Principal("CN=" + KeyStoreEncryptionManager.ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            generator.generateKeyPair();
        }
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(KeyStoreEncryptionManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void saveSharedPreferencesKeyInKeystore(String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, KeyStoreException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKeyStore.getCertificate(KeyStoreEncryptionManager.ALIAS).getPublicKey());
        // getBytes uses the platform default charset, and the reading side's new String uses the
        // same default, so the round trip holds on one device.
        String encrypted = Base64.encodeToString(cipher.doFinal(key.getBytes()), Base64.DEFAULT);
        // commit writes synchronously, so the ciphertext is stored before the method returns.
        preferences().edit().putString(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME, encrypted).commit();
    }

    @Override
    public String getSharedPreferencesKeyFromKeyStore() throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, KeyStoreException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException {
        String encrypted = preferences().getString(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME, null);
        // When no key was saved, or clean removed it, the method returns null rather than
        // throwing.
        if (encrypted == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The private half is reached through getEntry, because getCertificate yields only the
        // public key. The cast throws ClassCastException if the alias holds another kind of entry.
        cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) mKeyStore.getEntry(KeyStoreEncryptionManager.ALIAS, null)).getPrivateKey());
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
    }

    @Override
    public void clean() {
        // The ciphertext is removed first, so it is gone even if deleting the key entry fails.
        preferences().edit().remove(KeyStoreEncryptionManager.ENCRYPTED_KEY_NAME).commit();
        try {
            if (mKeyStore.containsAlias(KeyStoreEncryptionManager.ALIAS)) {
                mKeyStore.deleteEntry(KeyStoreEncryptionManager.ALIAS);
            }
        } catch (KeyStoreException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "EncryptorBelowM - clean");
            }}, null);
        }
    }
}

/*
 * Front for keystore-backed encryption of one string. The constructor picks an encryptor by SDK
 * level and runs its init, and the other methods forward to it. The package-level constants here
 * are shared with the encryptors: keystore provider, key alias, preference file name and the entry
 * name.
 */
package com.draratia.iveco.easyguide.Service.Keystore;

import android.content.Context;
import android.os.Build;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyStoreEncryptionManager {

    // Keystore stuff
    final static String ALIAS = "my_app_alias";
    /**
     * Provider name used both for KeyStore.getInstance and for the KeyGenerator.
     */
    final static String KEYSTORE_PROVIDER = "AndroidKeyStore";
    final static String SHARED_PREFERENCE_NAME = "POC_SHARED_PREF";
    /**
     * Preference entry that holds the Base64 ciphertext.
     */
    final static String ENCRYPTED_KEY_NAME = "sharedPreferencesSecretKey";

    /**
     * Set once in the constructor and used by every other method.
     */
    private KeyStoreEncryptor mKeyStoreEncryptor;
    final static String TAG = "KeyStoreEncryptionManager";

    /**
     * Creates an encryptor depending on the SDK version.
     *
     * @param ctx To get the shared preferences
     */
    public KeyStoreEncryptionManager(Context ctx, boolean isBatteryLow) {
        // Any exception from creating or initialising the encryptor is reported to Crashes and
        // swallowed, so the manager is built even when init fails. With EncryptorAboveVersionM, a
        // failed init leaves its ciphers null, so a later save or get throws NullPointerException.
        try {
            // SDK 23 (M) and above use a keystore-generated AES key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mKeyStoreEncryptor = new EncryptorAboveVersionM(ctx);
            } else {
                mKeyStoreEncryptor = new EncryptorBelowVersionM(ctx);
            }
            // With EncryptorAboveVersionM, true first wipes the stored value and key, so earlier
            // saves are lost.
            mKeyStoreEncryptor.init(isBatteryLow);
        } catch (Exception ex) {
            Crashes.trackError(ex, new HashMap<String, String>() {{
                put("error", "KeystreEncryptionManager");
            }}, null);
        }

    }

    /**
     * Save the key provided.
     *
     * @param key we want to save encrypted in the shared preferences.
     */
    public void saveSharedPreferencesKeyInKeystore(String key) throws IOException, CertificateException,
                                                                      NoSuchAlgorithmException, InvalidKeyException,
                                                                      UnrecoverableEntryException, InvalidAlgorithmParameterException,
                                                                      NoSuchPaddingException, BadPaddingException, KeyStoreException,
                                                                      NoSuchProviderException, IllegalBlockSizeException {
        // A null key is ignored, leaving any stored value as it was.
        if (key == null) {
            return;
        }
        mKeyStoreEncryptor.saveSharedPreferencesKeyInKeystore(key);
    }


    /**
     * We get the shared preferences key from the keystore. For all android versions.
     *
     * @return The decrypted key.
     */
    public String getSharedPreferencesKeyFromKeyStore() throws IOException, CertificateException,
                                                             NoSuchAlgorithmException, InvalidKeyException,
                                                             UnrecoverableEntryException, InvalidAlgorithmParameterException,
                                                             NoSuchPaddingException, NoSuchProviderException,
                                                             BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        // With EncryptorAboveVersionM this returns null when nothing has been saved.
        return mKeyStoreEncryptor.getSharedPreferencesKeyFromKeyStore();
    }

    /**
     * Remove the secret key from the storage and keystore.
     */
    public void clean() {
        // Throws NullPointerException if the constructor failed before the encryptor was created.
        mKeyStoreEncryptor.clean();
    }
}

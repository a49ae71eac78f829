/*
 * Sets up Realm and opens the three encrypted databases named by RealmType, all using one 64-byte
 * key kept Base64-encoded in the keystore. init must run before open; it builds the
 * KeyStoreEncryptionManager, resets the cached key and, when tryToRemove is set, deletes all three
 * Realm files. open fetches or creates the key, configures the named Realm and returns it. On any
 * failure it reports the error, shows a non-cancelable dialog if given an Activity, and kills the
 * process shortly after.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Keystore.KeyStoreEncryptionManager;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RealmSettings {

    /**
     * Each constant's name is used as the Realm file name in both init and open.
     */
    public enum RealmType {DYNAMIC_LEVELS, LEVELS_IMAGES, USER}

    /**
     * Set only by init; open fails while it is false.
     */
    private static boolean initialized = false;
    private static SecurePreferences preferences;
    private static KeyStoreEncryptionManager encryptionManager;

    public static void init(Context context, boolean tryToRemove) {
        encryptionManager = new KeyStoreEncryptionManager(context,tryToRemove);
        // The cached key is read again from the keystore, which tryToRemove may have emptied.
        key = null;
        Realm.init(context);
        if (tryToRemove) {
            // Deletion is by name, so these configs need no key; this pairs with the key reset
            // above, since the old files could not be opened with a new key.
            Realm.deleteRealm(new RealmConfiguration.Builder().name(RealmSettings.RealmType.DYNAMIC_LEVELS.toString()).build());
            Realm.deleteRealm(new RealmConfiguration.Builder().name(RealmSettings.RealmType.LEVELS_IMAGES.toString()).build());
            Realm.deleteRealm(new RealmConfiguration.Builder().name(RealmSettings.RealmType.USER.toString()).build());
        }
        initialized = true;
    }

    public static Realm open(RealmSettings.RealmType realmType, final Context context) {
        try {
            // Thrown into the catch below, so opening before init ends the process.
            if (!initialized) throw new Exception("Realm is not initialized, you cant open it!!");
            byte[] key = getOrCreateSharedPreferencesSecureKey();
            // deleteRealmIfMigrationNeeded means a schema change wipes the stored data instead of
            // migrating it.
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .name(realmType.toString())
                    .deleteRealmIfMigrationNeeded()
                    .encryptionKey(key)
                    .build();
            return Realm.getInstance(config);
        } catch (final Exception e) {
            Crashes.trackError(e, new HashMap<String, String>() {
                {
                    put("error", "realm open");
                }
            }, null);
            // The dialog is shown only when the context is an Activity; the process is killed
            // either way.
            if (Activity.class.isAssignableFrom(context.getClass())) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //handler for UI threads
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.error)
                                .setMessage(R.string.system_error_reloaded)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .show();
                    }
                });
            }

            // new Handler() binds to the calling thread's Looper, so open must run on a thread
            // that has one; the kill fires after 2900 ms, leaving the dialog visible briefly.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //Exit application after short delay to have time to clean up.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }, 2900);
            // Callers receive null in the gap before the process ends and must handle it.
            return null;
        }
    }

    /**
     * Cached after the first load so the keystore is read only once after each init.
     */
    private static byte[] key;

    /**
     * Inits the Realm encryption key the first time this method is called and persists
     * it in the key store. Every next call returns the persisted key
     *
     * @return Realm encryption key
     */
    private static byte[] getOrCreateSharedPreferencesSecureKey() throws IOException,
            CertificateException, NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, KeyStoreException, NoSuchProviderException, IllegalBlockSizeException {
        // Returns the cached key once loaded, avoiding a keystore read on every open.
        if (key != null) return key;

        String encodedKey = encryptionManager.getSharedPreferencesKeyFromKeyStore();
        if (encodedKey != null) {
            // A stored key is decoded back to the raw bytes Realm needs.
            key = Base64.decode(encodedKey, Base64.DEFAULT);
        }

        if (key == null) {
            // First run: 64 random bytes, the key length Realm encryption expects.
            key = new byte[64];
            new SecureRandom().nextBytes(key);

            String encodedSecret = Base64.encodeToString(key, Base64.DEFAULT);

            // Persisted encoded, so later calls and later launches decode the same key and can
            // reopen existing files.
            encryptionManager.saveSharedPreferencesKeyInKeystore(encodedSecret);
        }

        return key;
    }
}

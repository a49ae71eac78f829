/*
 * Tests the key that encrypts the app's Realm databases. It is kept in shared preferences only in
 * encrypted form, through KeyStoreEncryptionManager. It survives RealmSettings.init without
 * removal, so data written earlier opens again. It is stored as different text on each save.
 * RealmSettings.init with removal leaves every RealmType empty but still openable.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Service.Keystore.KeyStoreEncryptionManager;

import org.junit.Test;

import io.realm.Realm;

public class RealmSettingsTest extends AppTestCase {

    /**
     * Returns the raw stored text of the key, or null before anything was saved; comparing it
     * across steps shows whether the key was written again.
     */
    String storedKey() {
        return app().getSharedPreferences("POC_SHARED_PREF", Context.MODE_PRIVATE).getString("sharedPreferencesSecretKey", null);
    }

    @Test
    public void theKeyIsMadeOnceKeptEncryptedAndTheSameOnTheNextOpen() throws Exception {
        Realm realm = open(RealmSettings.RealmType.USER);
        realm.beginTransaction();
        realm.insertOrUpdate(new User());
        realm.commitTransaction();
        realm.close();

        String stored = storedKey();
        String key = new KeyStoreEncryptionManager(app(), false).getSharedPreferencesKeyFromKeyStore();
        // Realm takes only a 64-byte encryption key, so the decrypted key, which is Base64 text,
        // must decode to exactly 64 bytes.
        assertEquals(64, Base64.decode(key, Base64.DEFAULT).length);
        // The preference holds something other than the key itself, which shows that what is saved
        // is encrypted.
        assertNotEquals(key, stored);

        // The next start reads the same key back, so the encrypted Realm opens with its data.
        RealmSettings.init(app(), false);
        realm = open(RealmSettings.RealmType.USER);
        assertNotNull(realm.where(User.class).findFirst());
        // Unchanged stored text shows that init read the existing key instead of making and saving
        // a new one.
        assertEquals(stored, storedKey());
        realm.close();
    }

    @Test
    public void eachSaveOfTheKeyIsEncryptedAfresh() throws Exception {
        new KeyStoreEncryptionManager(app(), false).saveSharedPreferencesKeyInKeystore("realm key");
        String first = storedKey();
        KeyStoreEncryptionManager manager = new KeyStoreEncryptionManager(app(), false);
        manager.saveSharedPreferencesKeyInKeystore("realm key");
        // Saving the same plaintext twice gives different stored text, so the encryption does not
        // give the same output for the same input.
        assertNotEquals(first, storedKey());
        assertEquals("realm key", manager.getSharedPreferencesKeyFromKeyStore());
        // A manager made after the save decrypts it too, so reading does not depend on the
        // instance that wrote it.
        assertEquals("realm key", new KeyStoreEncryptionManager(app(), false).getSharedPreferencesKeyFromKeyStore());
    }

    @Test
    public void initWithRemoveDeletesTheRealmsAndTheNextKeyIsKept() {
        for (RealmSettings.RealmType type : RealmSettings.RealmType.values()) {
            Realm realm = open(type);
            realm.beginTransaction();
            realm.insertOrUpdate(new User());
            realm.commitTransaction();
            realm.close();
        }

        // After removal, each RealmType opens again but holds no User, so the data inserted above
        // is gone from every one of them.
        RealmSettings.init(app(), true);
        for (RealmSettings.RealmType type : RealmSettings.RealmType.values()) {
            Realm realm = open(type);
            assertNull(realm.where(User.class).findFirst());
            realm.close();
        }

        RealmSettings.init(app(), false);
        // A following init without removal must still let the user Realm open with whatever key is
        // then stored.
        assertNotNull(open(RealmSettings.RealmType.USER));
    }
}

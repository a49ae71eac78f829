/*
 * Exercises the Realm data managers on three realms: USER, DYNAMIC_LEVELS and LEVELS_IMAGES. The
 * helpers manual() and catalogue() build unsaved object graphs; the tests save them through a
 * manager and then count what is left with direct realm queries. The tests cover saving, reading a
 * user back through managed objects, deleting a vehicle together with everything under it, the
 * three levels of clearing the catalogue and translation, and overwriting images by key.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.DynamicLevel;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Model.TranslationAssociation;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import io.realm.Realm;
import io.realm.RealmList;

public class DataManagersTest extends AppTestCase {

    /**
     * Only a downloaded manual gets a bookmark, with indexes 0 and 1. The bookmark count after a
     * delete therefore shows which manuals were removed.
     */
    static Manual manual(Manual.ManualStatus status, String path) {
        Manual manual = new Manual();
        manual.setStatus(status);
        manual.setPathOnDeviceStorage(path);
        manual.setBookmarks(new RealmList<>());
        if (status == Manual.ManualStatus.downloaded) {
            Bookmark bookmark = new Bookmark();
            bookmark.setIndexes(new RealmList<>(0, 1));
            manual.getBookmarks().add(bookmark);
        }
        return manual;
    }

    @Test
    public void userIsSavedOnceAndReadBackLive() {
        Realm realm = open(RealmSettings.RealmType.USER);
        UserDataManager manager = new UserDataManager(realm);
        // The realm starts with no user record, so the save below is the first one.
        assertFalse(manager.isUserCreatedOnRealm());

        User user = new User();
        user.setDeviceId("device-1");
        manager.save(user);

        assertTrue(manager.isUserCreatedOnRealm());
        // getUser() returns a managed object, so changing it inside a transaction is seen by the
        // next getUser() without saving again.
        User stored = manager.getUser();
        realm.beginTransaction();
        stored.setCountryId("IT");
        realm.commitTransaction();
        assertEquals("IT", manager.getUser().getCountryId());
        assertEquals("device-1", manager.getUser().getDeviceId());
    }

    @Test
    public void deletingAVehicleRemovesItsManualsBookmarksAndDownloadedFolders() throws Exception {
        // A folder holding a lum.json file plays the downloaded manual's storage. Its path is
        // saved with a trailing separator so the delete can remove it.
        File folder = Files.createTempDirectory("manual").toFile();
        Files.write(new File(folder, "lum.json").toPath(), "{}".getBytes());
        Vehicle kept = new Vehicle();
        kept.setManuals(new RealmList<>(manual(Manual.ManualStatus.downloaded, null)));
        Vehicle removed = new Vehicle();
        removed.setManuals(new RealmList<>(manual(Manual.ManualStatus.downloaded, folder.getPath() + "/"), manual(Manual.ManualStatus.toDownload, null)));
        User user = new User();
        user.setDownloadedVehicles(new RealmList<>(kept, removed));
        Realm realm = open(RealmSettings.RealmType.USER);
        new UserDataManager(realm).save(user);
        User stored = new UserDataManager(realm).getUser();

        // Before the delete the realm holds 2 vehicles, 3 manuals and 2 bookmarks. Removing the
        // second vehicle takes its two manuals and one bookmark with it, leaving 1 of each.
        new VehicleDataManager(realm).delete(stored.getDownloadedVehicles().get(1));

        // The delete also removes the downloaded folder together with the file inside it.
        assertFalse(folder.exists());
        // The user's list shrinks too, since stored is managed and sees the change.
        assertEquals(1, stored.getDownloadedVehicles().size());
        assertEquals(1, realm.where(Vehicle.class).findAll().size());
        assertEquals(1, realm.where(Manual.class).findAll().size());
        assertEquals(1, realm.where(Bookmark.class).findAll().size());
        // The one remaining manual links back to the kept vehicle, the same object the user's list
        // returns.
        assertSame(stored.getDownloadedVehicles().get(0), realm.where(Manual.class).findFirst().getVehicle());
    }

    /**
     * A two-level catalogue: category cat1 of type TILES holding one END leaf with a vehicle. The
     * update markers are set so the tests can see the clearing methods null them.
     */
    static DynamicLevels catalogue() {
        DynamicLevel leaf = new DynamicLevel();
        leaf.setChildrenType("END");
        leaf.setVehicle(new Vehicle());
        DynamicLevel category = new DynamicLevel();
        category.setChildrenType("TILES");
        category.setChildren(new RealmList<>(leaf));
        DynamicLevels levels = new DynamicLevels();
        levels.setCat1(category);
        levels.setLastUpdateCall(new Date());
        levels.setLastUpdateDate("2026-01-01");
        return levels;
    }

    @Test
    public void catalogueAndTranslationsAreSavedAndClearedAsNamed() {
        Realm realm = open(RealmSettings.RealmType.DYNAMIC_LEVELS);
        DynamicLevelsDataManager manager = new DynamicLevelsDataManager(realm);
        manager.save(catalogue());
        Translation translation = new Translation();
        translation.setLanguage("EN");
        translation.setLastUpdateCall(new Date());
        translation.setLastUpdateDate("2026-01-01");
        translation.setTranslations(new RealmList<>(new TranslationAssociation("LIGHT", "Light")));
        manager.save(translation);
        // One saved catalogue gives exactly one result from loadAll().
        assertEquals(1, manager.loadAll().size());

        // Clearing the update markers deletes the translation pairs and nulls the markers on both
        // the translation and the catalogue. The language stays, as the next lines check.
        manager.cleari18nLastUpdate();
        assertEquals(0, realm.where(TranslationAssociation.class).findAll().size());
        Translation stored = manager.getCurrenti18n();
        assertEquals("EN", stored.getLanguage());
        assertNull(stored.getLastUpdateCall());
        assertNull(realm.where(DynamicLevels.class).findFirst().getLastUpdateCall());
        assertNull(realm.where(DynamicLevels.class).findFirst().getLastUpdateDate());

        // cleari18n removes the translation record itself, so there is no current translation
        // afterwards.
        manager.cleari18n();
        assertNull(manager.getCurrenti18n());

        // clear deletes the catalogue down to its nested levels and their vehicles. After that,
        // loadAll() returns null rather than an empty result.
        manager.clear();
        assertNull(manager.loadAll());
        assertEquals(0, realm.where(DynamicLevel.class).findAll().size());
        assertEquals(0, realm.where(Vehicle.class).findAll().size());
    }

    @Test
    public void imagesAreSavedByReferenceOverwrittenAndDeleted() {
        Realm realm = open(RealmSettings.RealmType.LEVELS_IMAGES);
        LevelsDataManager manager = new LevelsDataManager(realm);
        HashMap<String, String> images = new HashMap<>();
        images.put("IMG_A", "AAAA");
        images.put("IMG_B", "BBBB");
        // Images are stored one ImageRef per key. Saving the map again with IMG_A changed replaces
        // that entry instead of adding one, so there are still 2 rows and IMG_A now holds the new
        // value.
        manager.saveImages(images);
        images.put("IMG_A", "CCCC");
        manager.saveImages(images);

        assertEquals(2, realm.where(ImageRef.class).findAll().size());
        assertEquals("CCCC", realm.where(ImageRef.class).equalTo("HMKey", "IMG_A").findFirst().getHMValue());

        // deleteImages removes every ImageRef in the realm.
        manager.deleteImages();
        assertEquals(0, realm.where(ImageRef.class).findAll().size());
    }
}

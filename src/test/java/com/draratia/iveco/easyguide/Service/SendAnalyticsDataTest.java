/*
 * Checks that SendAnalyticsData.sendUserObjectToBackend posts the Realm user to the local
 * BackendServer as JSON. The posted JSON carries the country, the vehicles, and the downloaded
 * manuals with their bookmarks. The test also checks that the id the server answers is written
 * back to the user, so a second send carries it. Each check first waits with waitUntil for the
 * backend or Realm to show the result.
 */
package com.draratia.iveco.easyguide.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;

import org.json.JSONObject;
import org.junit.Test;

import io.realm.Realm;
import io.realm.RealmList;
import stubs.BackendServer;

public class SendAnalyticsDataTest extends AppTestCase {

    /**
     * Builds an unmanaged manual with one bookmark (indexes 1 and 2, paragraph "Tyres"), so the
     * sent JSON can be checked for both the manual and its nested bookmark.
     */
    static Manual manual(Manual.ManualStatus status, String pubNumber) {
        Manual manual = new Manual();
        manual.setStatus(status);
        manual.setPubNumber(pubNumber);
        Bookmark bookmark = new Bookmark();
        bookmark.setIndexes(new RealmList<>(1, 2));
        bookmark.setParagraphName("Tyres");
        manual.setBookmarks(new RealmList<>(bookmark));
        return manual;
    }

    @Test
    public void theUserWithItsDownloadedManualsAndBookmarksReachesTheBackendWhichGivesItsId() throws Exception {
        BackendServer backend = backend();
        createUser();
        Realm realm = open(RealmSettings.RealmType.USER);
        User user = new UserDataManager(realm).getUser();
        Vehicle vehicle = new Vehicle();
        vehicle.setVin("XTSTVN00005123456");
        vehicle.setManuals(new RealmList<>(manual(Manual.ManualStatus.downloaded, "UM-LGT"), manual(Manual.ManualStatus.toDownload, "BB-LGT")));
        realm.beginTransaction();
        user.setCountryId("IT");
        // Adding inside the transaction stores the vehicle and its manuals in Realm under the
        // user, which is what the send reads.
        user.getDownloadedVehicles().add(vehicle);
        realm.commitTransaction();

        // The call comes before realm.close(), while the managed user can still be read.
        SendAnalyticsData.sendUserObjectToBackend(app(), user);
        realm.close();
        waitUntil(() -> backend.users().size() == 1);
        JSONObject sent = new JSONObject(backend.users().get(0));
        assertEquals("device-1", sent.getString("deviceId"));
        assertEquals("IT", sent.getString("countryId"));
        JSONObject sentVehicle = sent.getJSONArray("vehicles").getJSONObject(0);
        assertEquals("XTSTVN00005123456", sentVehicle.getString("vin"));
        // Only the downloaded manual, with its bookmark.
        assertEquals(1, sentVehicle.getJSONArray("manuals").length());
        assertEquals("UM-LGT", sentVehicle.getJSONArray("manuals").getJSONObject(0).getString("pubNumber"));
        assertEquals("Tyres", sentVehicle.getJSONArray("manuals").getJSONObject(0).getJSONArray("bookmarks").getJSONObject(0).getString("paragraphName"));

        // The server's id is kept, so the next send updates the same record.
        waitUntil(() -> "user-1".equals(new UserDataManager(open(RealmSettings.RealmType.USER)).getUser().getId()));
        // The user is read from a freshly opened Realm, so the second send sees the id stored
        // after the first answer.
        realm = open(RealmSettings.RealmType.USER);
        SendAnalyticsData.sendUserObjectToBackend(app(), new UserDataManager(realm).getUser());
        waitUntil(() -> backend.users().size() == 2);
        // The first POST got "user-1" because BackendServer numbers a new user by the count of
        // bodies received, 1 at that point; the second body must carry that id back.
        assertTrue(backend.users().get(1).contains("\"_id\":\"user-1\""));
    }
}

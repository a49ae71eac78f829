/*
 * Posts the user's JSON to the backend's /users endpoint without waiting for the answer. When the
 * sent payload had no id, it stores the _id the backend returns. The payload is built on the
 * calling thread. The request and the id write run on an OkHttp thread, which opens its own Realm.
 * Failures after the payload is built, from a refused request to an unreadable answer, are only
 * reported to Crashes.
 */
package com.draratia.iveco.easyguide.Service;

import android.content.Context;

import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the user's analytics payload (User.getJSON) to the backend, which answers with the user's
 * server id; the id is kept on the user so later sends update the same record.
 */
public class SendAnalyticsData {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The user is written on the calling thread, as its Realm is confined to it and callers close
     * it right after; the request then runs in the background.
     */
    public static void sendUserObjectToBackend(Context context, User user) {
        final JSONObject json;
        try {
            json = user.getJSON();
        } catch (IllegalStateException e) {
            track(e, "user not readable");
            return;
        }
        // A null payload is skipped without a report.
        if (json == null) {
            return;
        }
        // The application context, because the callback outlives the caller.
        final Context appContext = context.getApplicationContext();
        Request request = new Request.Builder()
                .url(Utils.getBackendUrl(appContext) + "/users")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                track(e, "send failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // return.
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        track(new IOException("HTTP " + answer.code()), "send refused");
                        return;
                    }
                    // optString with a null default gives null when the answer has no _id.
                    String id = new JSONObject(answer.body().string()).optString("_id", null);
                    // isNull is true when the sent payload had no _id or an explicit null one, so
                    // a user that already had an id keeps it.
                    if (id != null && json.isNull("_id")) {
                        // A fresh Realm on this background thread, since the caller's Realm is
                        // bound to its own thread and already closed.
                        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, appContext);
                        User stored = new UserDataManager(realm).getUser();
                        realm.beginTransaction();
                        stored.setId(id);
                        realm.commitTransaction();
                        realm.close();
                    }
                } catch (Exception e) {
                    // Bad JSON, a failed body read or a Realm error all end here as a report.
                    track(e, "answer not readable");
                }
            }
        });
    }

    private static void track(Exception e, final String error) {
        Crashes.trackError(e, new HashMap<String, String>() {{
            put("error", "[ANALYTICS] - " + error);
        }}, null);
    }
}

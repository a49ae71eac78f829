/*
 * Runs a catalogue fetch in stages. request checks the stored DynamicLevels on the calling thread
 * and goes straight to show when it is current. Otherwise it reads the user's country, sends GET
 * /levels through a shared OkHttp client, and posts the result back to the main looper. There,
 * save rewrites both Realms and show fills the screen, or failed reports to Crashes and falls
 * back. The progress dialog opened before the call is dismissed on the success path and in failed,
 * and all dialog, Realm and view work after the response runs on the main thread.
 */
package com.draratia.iveco.easyguide.Service.Levels;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.DynamicVehiclesFragmentPagerAdapter;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.ImagesRefs.ImagesRefs;
import com.draratia.iveco.easyguide.Service.Realm.DynamicLevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.LevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the vehicle catalogue of the user's country: its three categories of levels, the
 * translations of their codes and their images. It asks the backend only when no catalogue is
 * stored or its lastUpdateCall was cleared, stores the answer in the DYNAMIC_LEVELS and
 * LEVELS_IMAGES Realms, then hands it to the add-vehicle screen: the pager and its tabs on phones,
 * the category buttons on tablets. When the backend cannot be reached a stored catalogue is
 * shown, else an error.
 */
public class GetVehiclesFromLevelsApi {

    /**
     * One client serves every call, so its connection pool and threads are shared rather than
     * built per request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The realm argument is not used: it may be missing or closed, so the catalogue's own Realms
     * are opened here.
     */
    public static void request(final Context context, Realm realm, final DynamicVehiclesFragmentPagerAdapter adapter, final View view) {
        Realm levelsRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);
        DynamicLevels stored = levelsRealm.where(DynamicLevels.class).findFirst();
        // Both flags are read before the Realm closes, because a managed object cannot be read
        // after close. A catalogue whose lastUpdateCall is null counts as stale but still serves
        // as the fallback in failed.
        final boolean hasCatalogue = stored != null;
        boolean upToDate = hasCatalogue && stored.getLastUpdateCall() != null;
        // Closed before either path continues, so the early return leaves no Realm open.
        levelsRealm.close();
        if (upToDate) {
            show(context, adapter, view);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(context);
        Utils.showLoading(context, progress);

        Realm userRealm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        User user = new UserDataManager(userRealm).getUser();
        // With no user or no country, the call is still made, with an empty country parameter.
        String country = user != null && user.getCountryId() != null ? user.getCountryId() : "";
        userRealm.close();

        // addQueryParameter percent-encodes the value; for country "IT" the URL ends in
        // /levels?country=IT.
        HttpUrl url = HttpUrl.parse(Utils.getBackendUrl(context) + "/levels").newBuilder().addQueryParameter("country", country).build();
        // OkHttp runs its callbacks on its own threads; this handler moves the dialog, Realm and
        // view work back to the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> failed(context, progress, adapter, view, hasCatalogue, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final boolean ok = response.isSuccessful();
                // The body can be read only once and not after close, so it is read into a string
                // here and the response is closed before the lambda runs.
                final String body = response.body().string();
                response.close();
                mainThread.post(() -> {
                    if (!ok) {
                        // A non-success status takes the same path as a network failure, with the
                        // body text kept in the reported exception.
                        failed(context, progress, adapter, view, hasCatalogue, new IOException("levels answered " + body));
                        return;
                    }
                    try {
                        save(context, JsonParser.parseString(body).getAsJsonObject());
                    } catch (RuntimeException e) {
                        failed(context, progress, adapter, view, hasCatalogue, e);
                        return;
                    }
                    // Dismissed only after save returns, so the dialog covers the whole write.
                    progress.dismiss();
                    show(context, adapter, view);
                });
            }
        });
    }

    /**
     * The answer: {"lastUpdateDate", "cat1", "cat2", "cat3", "translations": [Translation],
     * "images": {imgRef: Base64 image}}.
     */
    private static void save(Context context, JsonObject catalogue) {
        Gson gson = new Gson();
        Realm realm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);
        DynamicLevelsDataManager levelsManager = new DynamicLevelsDataManager(realm);
        // Gson maps cat1..cat3 and lastUpdateDate onto the model's fields by name.
        DynamicLevels levels = gson.fromJson(catalogue, DynamicLevels.class);
        // Stamping lastUpdateCall is what makes the next request skip the network.
        levels.setLastUpdateCall(new Date());
        levelsManager.clear();
        levelsManager.save(levels);
        levelsManager.cleari18n();
        for (JsonElement element : catalogue.getAsJsonArray("translations")) {
            Translation translation = gson.fromJson(element, Translation.class);
            // Each translation is stamped with the time it is saved.
            translation.setLastUpdateCall(new Date());
            levelsManager.save(translation);
        }
        realm.close();

        // Images first go into the shared in-memory ImagesRefs map. That whole map, which may also
        // hold entries put there earlier, is then written to LEVELS_IMAGES after the old images
        // are deleted.
        for (Map.Entry<String, JsonElement> image : catalogue.getAsJsonObject("images").entrySet()) {
            // getAsString needs each image value to be a JSON string or a primitive.
            ImagesRefs.imagesRefs.putValue(image.getKey(), image.getValue().getAsString());
        }
        Realm imagesRealm = RealmSettings.open(RealmSettings.RealmType.LEVELS_IMAGES, context);
        LevelsDataManager imagesManager = new LevelsDataManager(imagesRealm);
        imagesManager.deleteImages();
        imagesManager.saveImages(ImagesRefs.imagesRefs.getImagesRefsHashMap());
        imagesRealm.close();
    }

    private static void failed(Context context, ProgressDialog progress, DynamicVehiclesFragmentPagerAdapter adapter, View view, boolean hasCatalogue, Exception e) {
        Crashes.trackError(e, new HashMap<String, String>() {{
            put("error", "[GET-VEHICLES] - catalogue not loaded");
        }}, null);
        progress.dismiss();
        // With a stored catalogue, even a stale one, the user sees the old data and no error.
        if (hasCatalogue) {
            show(context, adapter, view);
        } else {
            Utils.showError(context, R.string.error_connection);
        }
    }

    /**
     * Phones get the pager and tabs; the tablet screen builds its category buttons from the
     * stored catalogue when it is opened again with "dontReloadVehicles".
     */
    private static void show(Context context, DynamicVehiclesFragmentPagerAdapter adapter, View view) {
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // A null adapter, or a view without a viewpager, marks the tablet layout.
        if (adapter != null && viewPager != null) {
            viewPager.setAdapter(adapter);
            TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            Intent intent = new Intent(context, AddVehicleActivity.class);
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the
            // current task's screens, so the reopened screen replaces them instead of stacking on
            // top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("dontReloadVehicles", true);
            context.startActivity(intent);
        }
    }
}

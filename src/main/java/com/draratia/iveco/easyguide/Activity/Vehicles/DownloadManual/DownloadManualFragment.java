/*
 * Shows the download screen for one vehicle: its card, its manuals split into downloaded and
 * not-yet-downloaded groups, and training videos for its type. When the activity's intent says the
 * response is a string, the stored service response is parsed into Manual objects. If the vehicle
 * is already stored, those manuals are merged with the stored ones and persisted; otherwise they
 * are attached to the selected vehicle. initView then fills the card and calls initRecyclerViews,
 * which onResume repeats so statuses persisted elsewhere show up. The user realm opened at
 * construction is shared by the merge, the focus-vehicle update and the group refresh.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.androidnetworking.AndroidNetworking;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.ManualsGroup;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.Model.Video;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.CurrentNavigationLevel.CurrentNavigationLevel;
import com.draratia.iveco.easyguide.Service.DownloadedLumsString.DownloadedLumsString;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.Utility.JSONUtils;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.internal.SyncObjectServerFacade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns both manual lists; the two adapters receive this instance, the progress
 * dialog and the parsed remote manuals.
 */
public class DownloadManualFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every view lookup in initView and initRecyclerViews goes
     * through it, so both must run after inflation.
     */
    private View targetView;
    /**
     * Starts as the singleton's selected vehicle; parseData may replace it with a detached stored
     * copy or a new Vehicle, and getAllGroupNumbers replaces it again with a fresh copy on every
     * list rebuild.
     */
    private Vehicle vehicleSelected = null;
    /**
     * Filled only on the "String" path of parseData; on the "Vehicle" path it stays null when
     * handed to the adapters.
     */
    private RealmList<Manual> remoteManuals;
    /**
     * Close button of the modal layout, also passed to the adapters.
     */
    private LinearLayout mCloseVehicle;

    /**
     * User realm opened once in the constructor and reused by syncWithLocale, initView and
     * getAllGroupNumbers.
     */
    private Realm mRealmUser;

    /**
     * Created in onCreateView and shared with both adapters.
     */
    private ProgressDialog progress;
    /**
     * Remembers the intent flag so onResume rebuilds the lists in the same mode.
     */
    private boolean mFromAddNewVehicles;
    /**
     * Boxed and left null when the intent has no extras.
     */
    private Boolean fromSearchForVin;
    boolean existManuals = false;

    /**
     * The realm is opened here rather than in onCreateView, so it exists before parseData runs.
     */
    public DownloadManualFragment(){
        mRealmUser = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds it to the container.
        targetView = inflater.inflate(R.layout.fragment_download_manual, container, false);

        // Initialize Android Networking library
        AndroidNetworking.initialize(SyncObjectServerFacade.getApplicationContext());

        // Initialize dialog
        progress = new ProgressDialog(getCorrectContext());

        // Parse data
        parseData(getActivity().getIntent());

        return targetView;
    }

    /**
     * android.app.Fragment.getContext only exists from API 23 (M), so older devices fall back to
     * the hosting activity, which is itself a Context.
     */
    private Context getCorrectContext() {
        if(Utils.getSDKVersion() < Build.VERSION_CODES.M){
            return getActivity();
        }
        return getContext();
    }

    /**
     * Chooses the data source from the "responseType" extra: "Vehicle" shows the singleton vehicle
     * as it is, "String" parses the stored response first; any other value leaves the view
     * unbuilt.
     */
    private void parseData(Intent intent) {

        vehicleSelected = SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle();

        if(intent.getStringExtra("responseType").equals("Vehicle")){
            initView();
        }else if(intent.getStringExtra("responseType").equals("String")) {

            try {
                // The raw response was kept in a singleton rather than in the intent, and is
                // converted to JSON here.
                JSONObject responseJSON = JSONUtils.convertToJSONObject(DownloadedLumsString.lumsStringSingleton.getLumsString());
                remoteManuals = new RealmList<>();
                JSONArray manualsJSONArray = responseJSON.getJSONArray("manuals");
                JSONArray languagesArray = responseJSON.getJSONArray("languages");

                for (int i = 0; i < manualsJSONArray.length(); i++) {

                    JSONArray languages = manualsJSONArray.getJSONObject(i).getJSONArray("languages");

                    for (int j = 0; j < languages.length(); j++){
                        Manual manual = new Manual();

                        manual.setName(JSONUtils.getJSONString(languages.getJSONObject(j), "name"));
                        manual.setWebPubNumber(JSONUtils.getJSONString(languages.getJSONObject(j), "webPubNumber"));
                        manual.setIsPresent(JSONUtils.getJSONBoolean(languages.getJSONObject(j), "documentPresent"));
                        manual.setProvideByManufacturing(JSONUtils.getJSONBoolean(languages.getJSONObject(j), "provideByManufacturing"));
                        manual.setLanguage(JSONUtils.getJSONString(languages.getJSONObject(j), "language"));
                        // Needs the language code set on the line above, because it matches that
                        // code against the top-level "languages" array.
                        setLanguageData(manual, languagesArray);
                        manual.setVersion(JSONUtils.getJSONString(languages.getJSONObject(j), "version"));
                        manual.setPubDate(JSONUtils.getJSONString(languages.getJSONObject(j), "pubDate"));
                        manual.setIsUpToDate("1");
                        manual.setLastUpdateNotification(Calendar.getInstance().getTime().toString());
                        manual.setPdfPubNumber(JSONUtils.getJSONString(languages.getJSONObject(j), "pdfPubNumber"));
                        manual.setPubNumber(JSONUtils.getJSONString(languages.getJSONObject(j), "pubNumber"));
                        manual.setGroupNumber(JSONUtils.getJSONString(languages.getJSONObject(j), "groupNumber"));
                        manual.setStatus(Manual.ManualStatus.toDownload);
                        manual.setOrderWeight(JSONUtils.getJSONInteger(languages.getJSONObject(j), "orderWeight"));

                        remoteManuals.add(manual);

                    }
                }

                String vin = JSONUtils.getJSONString(responseJSON, "vin");
                JSONObject product = responseJSON.getJSONObject("product");

                // A stored vehicle is found by either its real or its virtual VIN, so a response
                // whose VIN is only known as a virtual one still matches.
                Vehicle dbVehicle = getDBVehicle(vin);

                if (dbVehicle != null) {
                    vehicleSelected = dbVehicle;
                    vehicleSelected.getManuals();

                    // Only stored vehicles are merged and persisted; a new vehicle just gets the
                    // remote list in memory.
                    syncWithLocale(remoteManuals);
                } else {
                    // A vehicle picked elsewhere keeps its identity; only with nothing selected is
                    // a new one built from the intent's "vin" extra.
                    if (vehicleSelected == null) {
                        vehicleSelected = new Vehicle();
                        vehicleSelected.setVin(intent.getStringExtra("vin"));
                    }
                    // An existing product name wins; the response's product only fills a null or
                    // empty one.
                    if (vehicleSelected.getProduct() == null || vehicleSelected.getProduct().equals("")) {
                        vehicleSelected.setProduct(JSONUtils.getJSONString(product, "product"));
                    }
                    vehicleSelected.setManuals(remoteManuals);

                }

                // The response VIN is kept as the virtual VIN, which is what getDBVehicle also
                // matches and what initView stores as the focus VIN.
                vehicleSelected.setVirtualVin(vin);

                vehicleSelected.setTypeV(product.getString("type"));
                vehicleSelected.setLastUpdateCall(new Date());

                // vehicleSelected may be a detached copy, so the new timestamp is written to the
                // managed object found by id in a separate realm instance, which is closed right
                // after.
                Realm updateRealmUser = RealmSettings.open(RealmSettings.RealmType.USER, SyncObjectServerFacade.getApplicationContext());
                Vehicle vehicleDB = updateRealmUser.where(Vehicle.class).equalTo("id", vehicleSelected.getId()).findFirst();
                if (vehicleDB != null) {
                    updateRealmUser.beginTransaction();
                    vehicleDB.setLastUpdateCall(vehicleSelected.getLastUpdateCall());
                    updateRealmUser.commitTransaction();
                }

                updateRealmUser.close();

                initView();

            } catch (Exception e){
                // Any parse failure, such as a missing "manuals", "languages" or "product" key,
                // ends up here.
                Crashes.trackError(e, new HashMap<String, String>(){{
                    put("error", "[DOWNLOAD-MANUAL] - Error parsing data");
                }}, null);
                // Without its data the screen has nothing to show: it closes with an error.
                Toast.makeText(getActivity().getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                // Finishing here means initView never runs for a response that cannot be parsed.
                getActivity().finish();
            }

        }
    }

    /**
     * Returns a detached copy made with copyFromRealm so the vehicle stays usable after the realm
     * is closed; null when no vehicle has that VIN as vin or virtualVin, and the first match wins.
     */
    private static Vehicle getDBVehicle(String vin) {
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, SyncObjectServerFacade.getApplicationContext());
        //check if vehicle exists in DB
        if (realm.where(Vehicle.class).equalTo("vin", vin).or().equalTo("virtualVin", vin).findFirst() != null) {
            Vehicle vehicle = realm.copyFromRealm(realm.where(Vehicle.class).equalTo("vin", vin).or().equalTo("virtualVin", vin).findFirst());
            realm.close();
            return vehicle;
        }
        realm.close();
        return null;
    }

    /**
     * Copies description and base64 flag image from the first entry whose "code" equals the
     * manual's language; with no match both stay unset. A malformed entry is reported and skipped,
     * and the search goes on.
     */
    private void setLanguageData(Manual manual, JSONArray languagesArray) {
        for (int n = 0; n < languagesArray.length(); n++) {
            try {
                JSONObject object = languagesArray.getJSONObject(n);
                if (manual.getLanguage().equals(JSONUtils.getJSONString(object, "code"))){
                    manual.setLanguageName((JSONUtils.getJSONString(object, "description")));
                    manual.setLanguageImg(JSONUtils.getJSONString(object, "imgBase64"));
                    return;
                }
            } catch (JSONException e) {
                Crashes.trackError(e, new HashMap<String, String>(){{
                    put("error", "SetLanguageData");
                }}, null);
            }
        }
    }

    /**
     * Both lists hold detached objects, so statuses can be changed here outside a transaction;
     * only the final write to the stored vehicle needs one.
     */
    private void syncWithLocale(RealmList<Manual> lastManuals) {

        boolean isPresent;
        /*
        Sync manual list from webservice and locale.
        If no local manuals exist, the last manuals are stored as they are.
        Otherwise, for each present manual with the same pub number:
			-> local downloaded/toUpdate with a different version: local set to toUpdate, last set to toDownload
			-> local downloaded/toUpdate with the same version: last takes the local details
		*/

        Vehicle storedVehicle;
        // These are the manuals of the detached copy set in parseData, not the managed ones.
        RealmList<Manual> localManuals = vehicleSelected.getManuals();

        // With nothing stored yet there is nothing to merge, so the remote list replaces the
        // stored one directly.
        if (localManuals == null || localManuals.size() == 0) {
            storedVehicle = mRealmUser.where(Vehicle.class).equalTo("id", vehicleSelected.getId()).findFirst();
            mRealmUser.beginTransaction();

            storedVehicle.getManuals().clear();
            storedVehicle.getManuals().addAll(lastManuals);
            mRealmUser.commitTransaction();
            vehicleSelected.setManuals(lastManuals);
            return;
        }
        List<Manual> toUpdate = new ArrayList<>();

        // Only manuals flagged present on both sides are compared; each remote one is checked
        // against every local one with the same pub number, case ignored.
        for (Manual lastManual : lastManuals){
            isPresent = lastManual.isPresent();
            if (!isPresent) {
                continue;
            }

            for (Manual localManual : localManuals) {
                String localStatus;
                isPresent = localManual.isPresent();
                if (!isPresent) {
                    continue;
                }

                if (lastManual.getPubNumber().equalsIgnoreCase(localManual.getPubNumber())) {
                    localStatus = localManual.getStatus();
                    if (Manual.ManualStatus.downloaded.toString().equalsIgnoreCase(localStatus) || Manual.ManualStatus.toUpdate.toString().equalsIgnoreCase(localStatus) ) {
                        // sameManual do extra check
                        if (!lastManual.getVersion().equalsIgnoreCase(localManual.getVersion())) {
                            toUpdate.add(localManual);
                            localManual.setStatus(Manual.ManualStatus.toUpdate);
                            lastManual.setManualToUpdateId(localManual.getId());
                            lastManual.setShowManual(false);
                            lastManual.setStatus(Manual.ManualStatus.toDownload);
                        }else {
                            // Same version means the local copy is current again, so a leftover
                            // toUpdate reverts to downloaded before its details are copied.
                            if (Manual.ManualStatus.toUpdate.toString().equalsIgnoreCase(localStatus))
                                localManual.setStatus(Manual.ManualStatus.downloaded);

                            // The remote entry takes over the local id, paths, download progress,
                            // bookmarks and status, so the stored file and its state carry over to
                            // the new list.
                            lastManual.setId(localManual.getId());
                            lastManual.setWebPubNumber(localManual.getWebPubNumber());
                            lastManual.setPdfPubNumber(localManual.getPdfPubNumber());
                            lastManual.setPubNumber(localManual.getPubNumber());
                            lastManual.setLanguage(localManual.getLanguage());
                            lastManual.setLanguageName(localManual.getLanguageName());
                            lastManual.setLanguageImg(localManual.getLanguageImg());
                            lastManual.setIsPresent(localManual.isPresent());
                            lastManual.setPubDate(localManual.getPubDate());
                            lastManual.setName(localManual.getName());
                            lastManual.setDownloadDate(localManual.getDownloadDate());
                            lastManual.setLastUpdateNotification(localManual.getLastUpdateNotification());
                            lastManual.setVersion(localManual.getVersion());
                            lastManual.setIsUpToDate(localManual.getIsUpToDate());
                            lastManual.setPathAzure(localManual.getPathAzure());
                            lastManual.setPathOnDeviceStorage(localManual.getPathOnDeviceStorage());
                            lastManual.setStatus(localManual.getStatus());
                            lastManual.setDownloadProgress(localManual.getDownloadProgress());
                            lastManual.setDownloadedByte(localManual.getDownloadedByte());
                            lastManual.setProvideByManufacturing(localManual.isProvideByManufacturing());
                            lastManual.setBookmarks(localManual.getBookmarks());
                            lastManual.setManualToUpdateId(localManual.getManualToUpdateId());
                            lastManual.setShowManual(localManual.isShowManual());
                        }
                    }
                }
            }
        }

        /*
        check if local has some file downloaded and not present in the last manuals
        */
        boolean found;
        // Runs after the first loop, so a local manual just moved to toUpdate is skipped here and
        // comes back only through the toUpdate list, not twice.
        for (Manual localManual : localManuals) {
            if (localManual.getStatus().equalsIgnoreCase(Manual.ManualStatus.downloaded.toString())) {
                found = false;
                for (Manual lastManual : lastManuals) {
                    // Pub number alone decides, ignoring the present flag; a downloaded manual the
                    // service no longer lists is appended so its file stays reachable.
                    if (lastManual.getPubNumber().equalsIgnoreCase(localManual.getPubNumber())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    lastManuals.add(localManual);
                }
            }
        }

        if(toUpdate.size()>0){
            lastManuals.addAll(toUpdate);
        }

        // The stored vehicle's list is cleared and refilled in one transaction, then the detached
        // vehicle gets the same list so the grouping works on the merged data.
        storedVehicle = mRealmUser.where(Vehicle.class).equalTo("id", vehicleSelected.getId()).findFirst();
        mRealmUser.beginTransaction();
        storedVehicle.getManuals().clear();
        storedVehicle.getManuals().addAll(lastManuals);
        mRealmUser.commitTransaction();
        vehicleSelected.setManuals(lastManuals);
    }

    /**
     * Reads the intent extras, sets up either the modal or the add-vehicle chrome, fills the
     * vehicle card and builds the lists.
     */
    private void initView() {
        // car data
        TextView mNicknameView = (TextView) targetView.findViewById(R.id.nickname);
        TextView mLicencePlateView = (TextView) targetView.findViewById(R.id.license_plate);
        ImageView mCarImageView = (ImageView) targetView.findViewById(R.id.vehicle_image);
        TextView mVehicleNameView = (TextView) targetView.findViewById(R.id.vehicle_name);
        TextView vinText = (TextView) targetView.findViewById(R.id.vehicle_vin);
        RelativeLayout mCardVehicle = (RelativeLayout) targetView.findViewById(R.id.vehicle_card);
        mCloseVehicle = (LinearLayout) targetView.findViewById(R.id.close_vehicle);
        boolean fromAddNewVehicle = false;
        // Without extras both flags keep their defaults: false for add-vehicle and null for
        // search-by-VIN.
        if(getActivity().getIntent().getExtras() != null){
            fromAddNewVehicle = getActivity().getIntent().getExtras().getBoolean("fromAddNewVehicles");
            mFromAddNewVehicles = fromAddNewVehicle;
            fromSearchForVin = getActivity().getIntent().getExtras().getBoolean("fromSearchForVin");
        }

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();


        String product = vehicleSelected.getProduct();
        // Outside the add-vehicle flow the screen is shown as a modal: tinted status bar, hidden
        // action bar and a visible close button.
        if(!fromAddNewVehicle){
            Window window = ((Activity) getCorrectContext()).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getCorrectContext().getResources().getColor(R.color.modal_status_bar_color));
            Utils.setSystemBarTheme((Activity) getCorrectContext(), true);
            supportActionBar.hide();
            mCloseVehicle.setVisibility(View.VISIBLE);

            // Set the VIN of the current focus vehicle
            UserDataManager userManager = new UserDataManager(mRealmUser);
            User currentUser = userManager.getUser();
            mRealmUser.beginTransaction();
            // The user record is managed, so changing the focus VIN needs a transaction on the
            // same realm.
            currentUser.setVehicleToFocusVin(vehicleSelected.getVirtualVin());
            mRealmUser.commitTransaction();

        } else {
            // In the add-vehicle flow the action bar stays with the product as title and an up
            // arrow; on non-large screens in landscape the title is emptied.
            supportActionBar.setTitle(product);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            mCloseVehicle.setVisibility(View.GONE);
            if(!Utils.isLargeScreen((Activity)getCorrectContext()) &&  getCorrectContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                supportActionBar.setTitle("");
            }
        }

        // Close goes back to MainActivity as a fresh task, clearing the back stack and the
        // recorded navigation levels.
        mCloseVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getCorrectContext(), MainActivity.class);
                ((Activity) getCorrectContext()).finish();
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                CurrentNavigationLevel.currentNavigationLevel.clearNavigationLevels();
                ((Activity) getCorrectContext()).startActivity(startIntent);
            }
        });

        mVehicleNameView.setText(product);
        // Null nickname, plate or VIN hides its view instead of showing empty text.
        if(vehicleSelected.getNickname() != null){
            mNicknameView.setText(vehicleSelected.getNickname());
        } else {
            mNicknameView.setVisibility(View.GONE);
        }

        if(vehicleSelected.getLicensePlate() != null){
            mLicencePlateView.setText(vehicleSelected.getLicensePlate());
        } else {
            mLicencePlateView.setVisibility(View.GONE);
        }

        if(vehicleSelected.getVin() != null){
            vinText.setText(vehicleSelected.getVin());
        }else {
            vinText.setVisibility(View.GONE);
        }

        // The image comes from the LEVELS_IMAGES realm keyed by HMKey; a base64 already on the
        // vehicle takes priority over the stored value.
        if (vehicleSelected.getImgRef() != null) {
            // Show the image of the product range if we have the corresponding ImageRef in the database
            Realm imageDB = RealmSettings.open(RealmSettings.RealmType.LEVELS_IMAGES, getCorrectContext());
            ImageRef imageRef = imageDB.where(ImageRef.class).equalTo("HMKey", vehicleSelected.getImgRef()).findFirst();
            if (imageRef != null) {
                if (vehicleSelected.getImgBase64() == null) {
                    vehicleSelected.setImgBase64(imageRef.getHMValue());
                }
                byte[] decodedString = Base64.decode(vehicleSelected.getImgBase64(),Base64.DEFAULT);
                mCarImageView.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            } else {
                // With no matching image the first DynamicLevels record's last-update timestamp is
                // cleared, and the image view keeps its layout default.
                Realm customRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, getCorrectContext());
                DynamicLevels dynamicLevels = customRealm.where(DynamicLevels.class).findFirst();
                if (dynamicLevels != null) {
                    // Set a null value for the last update call
                    customRealm.beginTransaction();
                    dynamicLevels.setLastUpdateCall(null);
                    customRealm.commitTransaction();
                }
                customRealm.close();
            }
            imageDB.close();
        } else {
            // Show a "generic" image
            mCarImageView.setImageResource(R.drawable.ic_all_vehicles_placeholder);
        }

        initRecyclerViews(getCorrectContext(), fromAddNewVehicle);

    }

    /**
     * True when any manual is downloading, downloaded or toUpdate; it scans the whole list rather
     * than stopping at the first hit.
     */
    private boolean existManuals(RealmList<Manual> manuals) {
        boolean existManuals = false;
        for(int i=0;i<manuals.size();i++){
            if(manuals.get(i).getStatus().equals(Manual.ManualStatus.downloading.toString()) ||
                    manuals.get(i).getStatus().equals(Manual.ManualStatus.downloaded.toString()) ||
                    manuals.get(i).getStatus().equals(Manual.ManualStatus.toUpdate.toString()) ){
                existManuals = true;
            }
        }
        return existManuals;
    }

    /**
     * Builds the three lists from scratch each time; called from initView and again from onResume.
     */
    public void initRecyclerViews(Context context, Boolean fromAddNewVehicle) {
        /**
         * Creo la lista delle recycle view delle booklets scaricate
         */
        ArrayList<ManualsGroup> myDownloadManualsGroups = createGroupsForTiles(context, true);
        ArrayList<ManualsGroup> notDownloadedManualsGroups = createGroupsForTiles(context, false);

        NestedScrollView nestedScrollView = null;
        if (targetView.findViewById(R.id.nested_scroll_view) != null) {
            nestedScrollView = (NestedScrollView) targetView.findViewById(R.id.nested_scroll_view);
        }

        RecyclerView myDownloadsRecycler = (RecyclerView) targetView.findViewById(R.id.my_download_recycler_view);
        ((SimpleItemAnimator) myDownloadsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager myDownloadsLayoutManager = new LinearLayoutManager(context);
        myDownloadsRecycler.setLayoutManager(myDownloadsLayoutManager);
        TextView myBookletsTitle = (TextView) targetView.findViewById(R.id.my_booklets_title);
        TextView myBookletsMessage = (TextView) targetView.findViewById(R.id.my_booklets_message);

        LinearLayout mainLayout = (LinearLayout) targetView.findViewById(R.id.download_manual_main_layout);

        // The adapters are told whether the vehicle has exactly one group in total across both
        // lists.
        int totalManualsGroups = myDownloadManualsGroups.size() + notDownloadedManualsGroups.size();
        RecyclerView.Adapter myDownloadsAdapter = new DownloadableManualsAdapter(context, myDownloadManualsGroups, vehicleSelected, fromAddNewVehicle, nestedScrollView, mCloseVehicle, totalManualsGroups == 1, mainLayout, myDownloadsRecycler, fromSearchForVin, progress, this, remoteManuals);
        myDownloadsRecycler.setAdapter(myDownloadsAdapter);

        /**
         * Creo la lista delle recycle view delle booklets che non sono state scaricate
         */
        RecyclerView downloadsRecycler = (RecyclerView) targetView.findViewById(R.id.download_recycler_view);
        ((SimpleItemAnimator) downloadsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager downloadsLayoutManager = new LinearLayoutManager(context);
        downloadsRecycler.setLayoutManager(downloadsLayoutManager);
        TextView noBookletsTitle = (TextView) targetView.findViewById(R.id.no_booklets_title);
        TextView noBookletsMessage = (TextView) targetView.findViewById(R.id.no_booklets_message);
        RecyclerView.Adapter downloadsAdapter = new DownloadableManualsAdapter(context, notDownloadedManualsGroups, vehicleSelected, fromAddNewVehicle, nestedScrollView, mCloseVehicle, totalManualsGroups == 1, mainLayout, downloadsRecycler, fromSearchForVin, progress, this, remoteManuals);
        downloadsRecycler.setAdapter(downloadsAdapter);

        /**
         * Se presente la risorsa video di training la mostro
          */
        RecyclerView videosRecycler = (RecyclerView) targetView.findViewById(R.id.video_recycler_view);
        ((SimpleItemAnimator) videosRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        LinearLayoutManager videosLayoutManager = new LinearLayoutManager(context);
        videosRecycler.setLayoutManager(videosLayoutManager);

        // The lower-cased type is both the key into the video asset and the value tested for
        // showing videos.
        String type = vehicleSelected.getTypeV().toLowerCase();
        ArrayList<Video> videos = parseVideoJSON(type);
        RecyclerView.Adapter mVideosAdapter = new VideoAdapter(context, videos);
        videosRecycler.setAdapter(mVideosAdapter);

        TextView mVideoLabel = (TextView) targetView.findViewById(R.id.video_label);

        // Hide the video list and label for vehicle types without videos
        if(!type.equalsIgnoreCase("light") && !type.equalsIgnoreCase("medium") && !type.equalsIgnoreCase("chassis for body-builder") && !type.equalsIgnoreCase("heavy")) {
            videosRecycler.setVisibility(View.GONE);
            mVideoLabel.setVisibility(View.GONE);
        }

        // Initially all titles are visible and all messages are removed
        myBookletsTitle.setVisibility(View.VISIBLE);
        myBookletsMessage.setVisibility(View.GONE);
        noBookletsTitle.setVisibility(View.VISIBLE);

        // Check to hide titles and messages based on number of items in each list
        if(myDownloadManualsGroups.size() == 0) {
            myBookletsTitle.setVisibility(View.GONE);
            myBookletsMessage.setVisibility(View.GONE);
        } else {
            noBookletsMessage.setVisibility(View.GONE);
            if(notDownloadedManualsGroups.size() > 0) {
                // When both lists have groups, the second heading becomes the "other booklets"
                // title in the accent colour.
                noBookletsTitle.setText(context.getResources().getString(R.string.other_booklets_title));
                noBookletsTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                noBookletsTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the asset's array under the given type; a missing asset or key is reported and the
     * videos parsed so far, possibly none, are returned.
     */
    private ArrayList<Video> parseVideoJSON(String type) {
        ArrayList<Video> videos = new ArrayList<>();

        try {
            String jsonString = JSONUtils.loadJSONFromAsset(getCorrectContext(), "videoJSON.json");
            JSONObject videoJSON = new JSONObject(jsonString);
            JSONArray videoArray = videoJSON.getJSONArray(type);

            for(int i= 0; i< videoArray.length(); i++) {
                Video video = new Video();
                video.setTitle(videoArray.getJSONObject(i).getString("title"));
                video.setUrl(videoArray.getJSONObject(i).getString("url"));
                videos.add(video);
            }
        } catch(Exception e){
            Crashes.trackError(e, new HashMap<String, String>(){{
                put("error", "[DOWNLOAD-MANUAL] - Error parsing data");
            }}, null);
        }

        return videos;
    }
    /**
     * Divido i manuals in gruppi
     */
    private ArrayList<ManualsGroup> createGroupsForTiles(Context context, Boolean downloaded) {
        // Groups lacking any manual returned by getAvailableManuals for this context are dropped,
        // whichever list is being built.
        ArrayList<ManualsGroup> myDownloadManualsGroups = new ArrayList<>();

        for(String group : getAllGroupNumbers()){
            ManualsGroup mg = new ManualsGroup();
            mg.setGroupNumber(group);
            mg.setManuals(getManualsForGroupNumber(group));
            if(mg.getAvailableManuals(context).size() > 0 && checkIfAnyManualIsDownloaded(mg.getManuals()) == downloaded) {
                myDownloadManualsGroups.add(mg);
            }
        }

        // Group numbers are Strings, so the order is lexicographic: "10" sorts before "9".
        Collections.sort(myDownloadManualsGroups, new DownloadManualFragment.GroupComparator());

        return myDownloadManualsGroups;
    }

    /**
     * Orders groups by their group-number string using String.compareTo.
     */
    public class GroupComparator implements Comparator<ManualsGroup>
    {
        @Override
        public int compare(ManualsGroup r1, ManualsGroup r2) {
            return r1.getGroupNumber().compareTo(r2.getGroupNumber());
        }
    }

    /**
     * Reloads the vehicle from the realm as a detached copy first, so a rebuild in onResume sees
     * statuses persisted since; getManualsForGroupNumber then reads this refreshed vehicle. If the
     * vehicle is not stored, the in-memory one is used.
     */
    private Set<String> getAllGroupNumbers() {
        // A HashSet removes duplicate group numbers but keeps no order, which createGroupsForTiles
        // restores by sorting.
        Set<String> groupNumbers = new HashSet<String>();
        Vehicle foundVehicle = mRealmUser.where(Vehicle.class).equalTo("id", vehicleSelected.getId()).findFirst();
        if (foundVehicle != null) {
            vehicleSelected = mRealmUser.copyFromRealm(foundVehicle);
        }
        RealmList<Manual> tempManualList = vehicleSelected.getManuals();
        for(int i=0;i<tempManualList.size(); i++ ){
            groupNumbers.add(tempManualList.get(i).getGroupNumber());
        }
        return groupNumbers;
    }

    private RealmList<Manual> getManualsForGroupNumber(String groupNumber) {
        RealmList<Manual> tempManualsList = new RealmList<>();
        RealmList<Manual> vehicleSelectedManualsList = vehicleSelected.getManuals();
        for(int i=0;i< vehicleSelectedManualsList.size(); i++ ) {
            Manual tempManual = vehicleSelectedManualsList.get(i);
            // Unlike the set of group numbers, this match ignores case.
            if(tempManual.getGroupNumber().equalsIgnoreCase(groupNumber)){
                tempManualsList.add(tempManual);
            }
        }
        return tempManualsList;
    }

    /**
     * Stops at the first manual whose status is exactly "downloaded" or "toUpdate"; downloading
     * alone does not count, unlike existManuals.
     */
    private Boolean checkIfAnyManualIsDownloaded(RealmList<Manual> manuals) {
        Boolean result = false;
        for(int i=0;i<manuals.size(); i++ ) {
            if(manuals.get(i).getStatus().equals("downloaded")
                    || manuals.get(i).getStatus().equals("toUpdate")) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilding here picks up downloads finished while the screen was away; on first display
        // this runs after the build that initView already did.
        super.onResume();
        initRecyclerViews(getCorrectContext(), mFromAddNewVehicles);
    }
}

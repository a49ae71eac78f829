/*
 * Shows each manuals group of a vehicle as an expandable tile in a RecyclerView. Each tile has a
 * horizontal language-flag picker and buttons to download, cancel, open, update or delete a
 * manual, all driven by manual state stored in the USER Realm. The constructor re-attaches this
 * adapter to any download request still running for the vehicle's manuals, so a rebuilt list keeps
 * receiving progress. Each bind looks up the group's manual with progress above zero through
 * getDownloadingManual, and initTileUI and the four click setters then wire the tile to that
 * manual. Progress arrives through update(DownloadRequest), which rebinds the matching tile and
 * asks the fragment to rebuild its lists on completion or failure. Flag-picker changes come back
 * through updateLanguage, which rewires the download button for the chosen language.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.draratia.iveco.easyguide.Activity.Reader.LumActivityLandscape;
import com.draratia.iveco.easyguide.Activity.Reader.ParagraphSelectorActivity;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.ManualsGroup;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.Manuals.DownloadManager;
import com.draratia.iveco.easyguide.Service.Manuals.DownloadRequest;
import com.draratia.iveco.easyguide.Service.Manuals.GetAzurePathLum;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.DownloadObserver;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.LanguageObserver;
import com.draratia.iveco.easyguide.Service.Manuals.LanguageSelected;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as both the download observer and the language observer. Whether a tile is expanded is
 * stored on its ManualsGroup rather than on the ViewHolder, so the flag follows the group, not
 * whichever recycled holder shows it.
 */
public class DownloadableManualsAdapter extends RecyclerView.Adapter<DownloadableManualsAdapter.ViewHolder> implements DownloadObserver, LanguageObserver {

    /**
     * File name handed to LumSingleton.createLumFromPath together with manualPath when a manual is
     * opened in the reader.
     */
    private String filename = "lum.json";
    /**
     * The user's preferred app language. expandTile uses it to decide which flag to centre when no
     * manual of the group is downloaded yet.
     */
    private String languageSelected;
    private ArrayList<ManualsGroup> manualsGroups;
    private Context context;
    private ItemClickListener mClickListener;
    private LayoutInflater mInflater;
    /**
     * USER Realm shared by every query and transaction in this adapter, except
     * getDownloadingManual, which opens and closes its own instance.
     */
    private Realm mRealm = RealmSettings.open(RealmSettings.RealmType.USER, context);
    /**
     * May be replaced in onCreateViewHolder by an unmanaged copy of the user's downloaded vehicle
     * with the same virtual VIN.
     */
    private Vehicle vehicleSelected;
    /**
     * Passed on to GetAzurePathLum.request. It is set to false once the vehicle is found among the
     * user's downloaded vehicles.
     */
    private Boolean isNewVehicle;
    private NestedScrollView mNestedScrollView;
    /**
     * Path of the manual about to be opened. openReader reads this field rather than its own path
     * argument, so every caller assigns it first.
     */
    private String manualPath;
    /**
     * Tile width and height in dp, measured after layout by the Runnable posted in initTileUI.
     * They start at 0, so a progress bar sized before any measurement has zero size.
     */
    private double completedDownloadWidth = 0;
    private double completedDownloadHeight = 0;
    /**
     * Title and message of the alert-icon dialog. The message depends on whether the vehicle has a
     * VIN and is rewritten on every bind, so a dialog shows the text of the most recent bind.
     */
    private String alertIconTitle;
    private String alertIconMessage;
    private LinearLayout mCloseVehicle;
    /**
     * Re-read from the default SharedPreferences on each download click; it is true when the key
     * is absent.
     */
    private boolean downloadOnCellularEnabled;
    private boolean isSingleManual = false;
    private LinearLayout mDownloadManualFragmentMainLayout;
    private RecyclerView rv;
    /**
     * Progress dialog handed to GetAzurePathLum.request when a download starts.
     */
    private ProgressDialog progress;
    /**
     * Fragment whose initRecyclerViews rebuilds the lists after a delete, a completed download or
     * a failed download.
     */
    private DownloadManualFragment downloadManualFragment;

    /**
     * Reloaded from UserDataManager in deleteManual and then saved and sent to the backend.
     */
    private User user;
    private UserDataManager userDataManager;
    private RealmList<Manual> remoteManuals;

    /**
     * vehicleSelected must be non-null and carry its manuals list, because the constructor walks
     * that list straight away.
     */
    DownloadableManualsAdapter(Context context,
                               ArrayList<ManualsGroup> manualsGroups,
                               Vehicle vehicleSelected,
                               Boolean isNewVehicle,
                               NestedScrollView mNestedScrollView,
                               LinearLayout mCloseVehicle,
                               boolean isSingleManual,
                               LinearLayout mDownloadManualFragmentMainLayout,
                               RecyclerView rv,
                               boolean fromSearchForVin,
                               ProgressDialog progress,
                               DownloadManualFragment downloadManualFragment,
                               RealmList<Manual> remoteManuals) {
        // Falls back to "EN" only when no User row exists. A User whose preferred language is null
        // leaves this field null.
        this.languageSelected = mRealm.where(User.class).findFirst() != null ? mRealm.where(User.class).findFirst().getPreferredLanguageApp() : "EN";
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.manualsGroups = manualsGroups;
        this.isNewVehicle = isNewVehicle;
        this.vehicleSelected = vehicleSelected;
        this.mNestedScrollView = mNestedScrollView;
        this.mCloseVehicle = mCloseVehicle;
        this.isSingleManual = isSingleManual;
        this.mDownloadManualFragmentMainLayout = mDownloadManualFragmentMainLayout;
        this.rv = rv;
        this.progress = progress;
        this.downloadManualFragment = downloadManualFragment;
        this.remoteManuals = remoteManuals;

        RealmList<Manual> remoteManualsList = vehicleSelected.getManuals();
        for (int i = 0; i < remoteManualsList.size(); i++) {
            DownloadRequest request = DownloadManager.getRequestForManual(remoteManualsList.get(i), vehicleSelected);
            if (request != null) {
                request.register(this);
            } else {
                Manual localManual = mRealm.where(Manual.class).equalTo("id", remoteManualsList.get(i).getId()).findFirst();
                // Status is stored as text and compared against the enum constant's name.
                if (localManual != null && localManual.getStatus().equals(Manual.ManualStatus.downloading.toString())) {
                    mRealm.beginTransaction();
                    localManual.setStatus(Manual.ManualStatus.toDownload);
                    localManual.setDownloadProgress(0);
                    mRealm.commitTransaction();
                }
            }
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_manuals_tile, parent, false);
        // Runs for each holder created, not once. If the selected vehicle's virtual VIN matches
        // one of the user's downloaded vehicles, the stored vehicle replaces it and the vehicle is
        // no longer treated as new for later downloads.
        UserDataManager userDataManager = new UserDataManager(mRealm);
        if (userDataManager.isUserCreatedOnRealm()) {
            RealmList<Vehicle> userDownloadedVehicles = userDataManager.getUser().getDownloadedVehicles();
            for (int i = 0; i < userDownloadedVehicles.size(); i++) {
                if (userDownloadedVehicles.get(i).getVirtualVin().equals(vehicleSelected.getVirtualVin())) {
                    // copyFromRealm returns an unmanaged object, so later changes to
                    // vehicleSelected stay in memory and are not written to the database.
                    vehicleSelected = mRealm.copyFromRealm(userDownloadedVehicles.get(i));
                    isNewVehicle = false;
                    break;
                }
            }
        }

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Manuals shown as flags in this tile's language picker.
        List<Manual> availableManuals = manualsGroups.get(position).getAvailableManuals(context);
        // Null when no manual of the group has stored progress above zero. Every click handler
        // bound below then treats the tile as not downloaded.
        Manual manual = getDownloadingManual(position);

        // initTileUI must run before the click setters, because it creates the holder's
        // LanguageSelected that downloadManual later reads.
        initTileUI(holder, manual, position, availableManuals);

        tileInfoOnClickAction(holder, manual, position);

        interactionButtonOnClickAction(holder, manual, position);

        downloadOnClickAction(holder, manual, position);

        binOnClickAction(holder, manual, position);

        //EXPAND THE TILE OF A SINGLE MANUAL THAT IS NOT DOWNLOADED YET
        if (isSingleManual) {
            // Auto-expands only a tile whose manual is not downloaded. The flag is cleared first,
            // so the tiles bound after this one are left collapsed.
            if (manual == null || manual.getStatus().equals(Manual.ManualStatus.toDownload.toString())) {
                isSingleManual = false;
                holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_selected));
                holder.mDownloadButton.setBackground(context.getDrawable(R.drawable.bg_download_button));
                expandTile(holder, position, false);
            }
        }
    }


    //TILE UI SET UP
    private final static double FLAG_WIDTH_DP = 56.4;
    private final static double FLAG_MARGIN_DP = 6.0;

    /**
     * Get color depending on android version
     */
    private int getColorFromRes(Context c, int id) {
        // Context.getColor(int) exists from API 23 (M); older versions go through the deprecated
        // Resources.getColor.
        if (Utils.getSDKVersion() < Build.VERSION_CODES.M) {
            //noinspection deprecation
            return c.getResources().getColor(id);
        } else {
            return c.getColor(id);
        }
    }

    /*
     * Set Up Tiles UI
     */
    private void initTileUI(ViewHolder holder, Manual manual, int position, List<Manual> availableManuals) {
        // Group title chosen by language preference. It is overwritten by the manual's own name
        // below when the tile has a manual.
        holder.mGroupName.setText(getUserLanguageManualTitle(manualsGroups.get(position).getManuals()));
        holder.mInteractionButton.setColorFilter(getColorFromRes(context, R.color.colorAccent));
        // Each bind starts with the expanded area hidden, whatever the recycled holder showed
        // before; only expandTile shows it again.
        holder.mLinearLayoutExpandedContent.setVisibility(View.GONE);
        // Holds this tile's holder, manual and position. Registering this adapter on it means the
        // adapter receives it back in updateLanguage when the selected language changes.
        LanguageSelected languageSelected = new LanguageSelected();

        languageSelected.setHolderDownload(holder);
        languageSelected.setManual(manual);
        languageSelected.setPosition(position);
        languageSelected.setAdapter(this);
        languageSelected.register(this);
        holder.setLanguageSelectedObs(languageSelected);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        holder.mLanguageFlagRecyclerView.setLayoutManager(layoutManager);
        LanguageFlagAdapter adapter = new LanguageFlagAdapter(context, availableManuals, holder, languageSelected, manual);
        holder.mLanguageFlagRecyclerView.setAdapter(adapter);

        // attachToRecyclerView throws IllegalStateException if a fling listener is already set. A
        // recycled holder still has the snap helper from an earlier bind, so one is attached only
        // the first time and read back afterwards.
        if (holder.mLanguageFlagRecyclerView.getOnFlingListener() == null) {
            new LinearSnapHelper().attachToRecyclerView(holder.mLanguageFlagRecyclerView);
        }

        // The cast holds because the only fling listener this code sets on the flag list is a
        // LinearSnapHelper.
        final LinearSnapHelper snapHelper = (LinearSnapHelper) holder.mLanguageFlagRecyclerView.getOnFlingListener();

        // The listener of the holder's last bind is replaced, so one listener follows the flags.
        holder.mLanguageFlagRecyclerView.removeOnScrollListener(holder.flagScrollListener);
        // While scrolling, onScrolled shows the language of the flag currently nearest the centre.
        // When the scroll settles (SCROLL_STATE_IDLE), onScrollStateChanged commits that flag as
        // the selection.
        holder.flagScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                View centerView = snapHelper.findSnapView(layoutManager);
                int pos = recyclerView.getChildLayoutPosition(centerView);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((LanguageFlagAdapter) recyclerView.getAdapter()).changeSelection(pos, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                super.onScrolled(recyclerView, dx, dy);
                View centerView = snapHelper.findSnapView(layoutManager);
                int pos = recyclerView.getChildLayoutPosition(centerView);
                // getChildLayoutPosition returns NO_POSITION (-1) when the centre view has no
                // layout position; that case is skipped.
                if (pos != RecyclerView.NO_POSITION) {
                    ((LanguageFlagAdapter) recyclerView.getAdapter()).setShownLanguage(pos);
                }
            }
        };
        holder.mLanguageFlagRecyclerView.addOnScrollListener(holder.flagScrollListener);

        // Resets the bin icon that binOnClickAction may have tinted red on an earlier bind of this
        // holder.
        holder.mBin.setImageDrawable(context.getDrawable(R.drawable.ic_bin));

        alertIconTitle = context.getResources().getString(R.string.electronic_book);

        if (manual != null) {
            holder.mGroupName.setText(manual.getName());
            //GET MANUAL CONTAINER WIDTH IN DP
            holder.mLinearLayoutTile.post(new Runnable() {
                public void run() {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    float density = dm.density;
                    completedDownloadWidth = (holder.mLinearLayoutTile.getWidth()) / density;
                    completedDownloadHeight = (holder.mLinearLayoutTile.getHeight()) / density;
                    double percentage = (completedDownloadWidth / 100) * (int) manual.getDownloadProgress();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Utils.convertDoubleToPx(context, percentage),
                            (int) Utils.convertDoubleToPx(context, completedDownloadHeight));
                    holder.mPercentageLayout.setLayoutParams(params);
                }
            });

            // Downloading state. The tile turns white-on-coloured with a percentage and a cancel
            // icon, the status bar takes the modal colour, the close-vehicle control appears and
            // the action bar is hidden. These casts require context to be an AppCompatActivity.
            if (manual.getStatus().equals(Manual.ManualStatus.downloading.toString())) {
                String localizedLanguage = Utils.localizeLanguageName(context, manual.getLanguageName());

                holder.mLanguageTextView.setText(localizedLanguage);
                holder.mLanguageTextView.setVisibility(View.VISIBLE);
                holder.mGroupName.setTextColor(context.getResources().getColor(R.color.white));
                holder.mPercentageTextView.setText((int) manual.getDownloadProgress() + "%");
                holder.mPercentageTextView.setVisibility(View.VISIBLE);
                holder.mInteractionButton.setImageDrawable(context.getDrawable(R.drawable.ic_cancel));
                holder.mInteractionButton.setColorFilter(getColorFromRes(context, R.color.white));
                holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_downloading));
                ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
                Window window = ((Activity) context).getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(context.getResources().getColor(R.color.modal_status_bar_color));
                Utils.setSystemBarTheme(((Activity) context), true);
                mCloseVehicle.setVisibility(View.VISIBLE);
                actionBar.hide();
                ((AppCompatActivity) context).getIntent().removeExtra("fromAddNewVehicles");
            } else if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString()) || manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                // Size is in bytes, divided by 1024 and then by 1000. Example: 52,428,800 bytes
                // gives 51200 and then 51.2, shown as "51.20 MB".
                double sizeInMb = (manual.getSize() / 1024f / 1000f);
                String manualInfo = manual.getPdfPubNumber() + " - "
                        + Utils.localizeLanguageName(context, manual.getLanguageName()) + " - " + String.format("%.2f", sizeInMb) + " MB";
                holder.mDownloadButton.setText(context.getString(R.string.open));
                // Sizes the bar right away from the last measured size held in the shared fields.
                // The Runnable posted above then recomputes it from this tile's own size.
                double percentage = (completedDownloadWidth / 100) * (int) manual.getDownloadProgress();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Utils.convertDoubleToPx(context, percentage),
                        (int) Utils.convertDoubleToPx(context, completedDownloadHeight));
                holder.mPercentageLayout.setLayoutParams(params);
                holder.mGroupName.setTextColor(context.getResources().getColor(R.color.white));
                holder.mLanguageTextView.setText(manualInfo);
                holder.mLanguageTextView.setVisibility(View.VISIBLE);
                // The later setBackground and setImageDrawable calls win, so a downloaded or
                // updatable tile ends with the downloaded background and the kebab icon.
                holder.mInteractionButton.setImageDrawable(context.getDrawable(R.drawable.ic_cancel));
                holder.mInteractionButton.setColorFilter(getColorFromRes(context, R.color.white));
                holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_downloading));
                holder.mDeleteManualLayout.setVisibility(View.VISIBLE);
                holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_downlaoded));
                holder.mInteractionButton.setImageDrawable(context.getDrawable(R.drawable.ic_kebab));
                holder.mInteractionButton.setColorFilter(getColorFromRes(context, R.color.white));
                holder.mTileInfo.setClickable(true);
                holder.mPercentageTextView.setText("");
                holder.mPercentageTextView.setVisibility(View.GONE);
                // Cleared so a downloaded tile whose alert icon stays hidden leaves no message
                // from a previous bind.
                alertIconMessage = "";

                //ALERT ICON S1
                if (vehicleSelected.getVin() == null) {
                    alertIconMessage = context.getResources().getString(R.string.electronic_book_alert_1);
                    holder.mAlertIcon.setVisibility(View.VISIBLE);
                }

                //ALERT ICON S2
                if (vehicleSelected.getVin() != null) {
                    alertIconMessage = context.getResources().getString(R.string.electronic_book_alert_2);
                    holder.mAlertIcon.setVisibility(View.VISIBLE);
                    //ALERT ICON S3
                    if (manual.isProvideByManufacturing()) {
                        holder.mAlertIcon.setVisibility(View.GONE);
                    }
                }

                //UPDATE AVAILABLE
                if (manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                    // An updatable manual shows the update badge, and the main button reads
                    // "update" instead of "open".
                    holder.mPercentageTextView.setVisibility(View.GONE);
                    holder.mUpdateAvailable.setVisibility(View.VISIBLE);
                    holder.mDownloadButton.setText(context.getString(R.string.update));
                }
            } else {
                holder.mLanguageTextView.setVisibility(View.GONE);
            }
        }

        // The dialog reads alertIconTitle and alertIconMessage when tapped, so it shows the values
        // from the latest bind.
        holder.mAlertIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(alertIconTitle)
                        .setMessage(alertIconMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            }
        });
    }

    /*
     * Get User Language Manual Configuration
     */
    private String getUserLanguageManualTitle(RealmList<Manual> manuals) {
        // The comparison ignores case and stops at the first manual in the user's language. An EN
        // manual seen before that point is kept as a fallback; otherwise the first manual is used.
        // Example: with [DE, EN, IT], a user on IT gets IT and a user on FR gets EN; with [DE,
        // IT], a user on FR gets DE. The list must be non-empty and every language non-null.
        String userLanguage = mRealm.where(User.class).findFirst() != null ? mRealm.where(User.class).findFirst().getPreferredLanguageApp() : "EN";
        if (userLanguage == null) {
            userLanguage = "EN";
        }
        String userLanguageManualTitle = "";
        String englishManualTitle = "";
        for (int i = 0; i < manuals.size(); i++) {
            if (manuals.get(i).getLanguage().toUpperCase().equals(userLanguage.toUpperCase())) {
                userLanguageManualTitle = manuals.get(i).getName();
                break;
            }
            //ENGLISH
            if (manuals.get(i).getLanguage().toUpperCase().equals("EN")) {
                englishManualTitle = manuals.get(i).getName();
            }
        }
        //DEFAULT TO USER TITLE LANGUAGE
        if (!userLanguageManualTitle.equals("")) {
            return userLanguageManualTitle;
        }
        //DEFAULT TO ENGLISH IF USER LANGUAGE DOESN'T EXIST
        if (!englishManualTitle.equals("")) {
            return englishManualTitle;
        }
        //DEFAULT TO FIRST AVAILABLE MANUAL
        return manuals.get(0).getName();
    }

    /*
     * Tile info on Click action
     */
    private void tileInfoOnClickAction(final ViewHolder holder, final Manual manual, final int position) {
        holder.mTileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manual != null) {
                    if (manual.getStatus().equals(Manual.ManualStatus.toDownload.toString())) {
                        setTileDefaultBehavior(holder, position);
                    } else if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString()) || manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                        // manualPath is assigned before openReader because that method reads the
                        // field.
                        String location = manual.getPathOnDeviceStorage();
                        manualPath = location;
                        String manualName = manual.getName();
                        openReader(location, manualName, manual);
                    } else {
                        holder.mLinearLayoutTile.setClickable(false);
                    }
                } else {
                    setTileDefaultBehavior(holder, position);
                }
            }
        });
    }

    /*
     * InteractionButton on Click action
     */
    private void interactionButtonOnClickAction(final ViewHolder holder, final Manual manual, final int position) {
        // Kebab button. For a downloaded manual it toggles expansion using the completed-style
        // button and shows the bin. While downloading it asks to cancel. With no manual it behaves
        // like a tile tap.
        holder.mInteractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manual != null) {
                    double downloadProgress = manual.getDownloadProgress();

                    if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString()) || manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                        // The expanded flag lives on the group, so a tile that was expanded before
                        // a rebind collapses on the next tap.
                        if (!manualsGroups.get(position).isExpanded()) {
                            //MODIFY AND ANIMATE TILE AFTER DOWNLOAD
                            holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_downlaoded));
                            holder.mDownloadButton.setBackground(context.getDrawable(R.drawable.bg_download_button_completed));
                            holder.mDownloadButton.setTextColor(getColorFromRes(context, R.color.colorAccent));
                            holder.mChooseLanguage.setTextColor(getColorFromRes(context, R.color.white));
                            holder.mBin.setVisibility(View.VISIBLE);
                            //OPEN TILE
                            expandTile(holder, position, true);
                        } else {
                            collapseTile(holder, position);
                        }
                    } else if (manual.getStatus().equals(Manual.ManualStatus.downloading.toString())) {
                        showCancelDownloadDialog();
                    }
                } else {
                    setTileDefaultBehavior(holder, position);
                }
            }

            // Confirming cancels the network request and resets the stored state. Declining
            // changes nothing.
            private void showCancelDownloadDialog() {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.are_you_sure))
                        .setMessage(context.getString(R.string.cancel_download_alert_message_1) + " \"" + manual.getName() + "\" " + context.getString(R.string.cancel_download_alert_message_2))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                resetManualDownload(holder, manual, position);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }


    /*
     * Download or Open Button on Click action
     */
    private void downloadOnClickAction(final ViewHolder holder, final Manual manual, final int position) {
        // With a manual, only downloaded or updatable states act here, by opening the reader;
        // updateLanguage may later replace this listener. With no manual, a download starts if a
        // connection exists. Wi-Fi downloads directly, cellular with the preference on downloads
        // directly, cellular with it off shows a warning whose OK still downloads, and no
        // connection shows an error.
        holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manual != null) {
                    if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString()) || manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                        String location = manual.getPathOnDeviceStorage();
                        manualPath = location;
                        String manualName = manual.getName();
                        openReader(location, manualName, manual);
                    }
                } else {

                    //CHECK NETWORK
                    //SEE WHETHER THE DEVICE HAS AN INTERNET CONNECTION
                    boolean connectedOnCellular, connectedOnWifi, isConnected;
                    connectedOnWifi = Utils.isConnectedOnWifi(context);
                    connectedOnCellular = Utils.isConnectedOnCellular(context);

                    isConnected = connectedOnWifi || connectedOnCellular;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Missing preference means downloads over cellular are allowed.
                    downloadOnCellularEnabled = prefs.getBoolean("downloadOnCellularEnabled", true);

                    //NOTIFY USER IF THERE IS NO CONNECTION
                    if (isConnected) {
                        //IF DOWNLOAD ON CELLULAR DATA IS DISABLED
                        if (!downloadOnCellularEnabled && !connectedOnWifi) {
                            // Non-cancelable warning, so the user must choose OK, which downloads
                            // anyway, or Cancel, which does nothing.
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.warning))
                                    .setMessage(context.getString(R.string.download_on_cellular_disabled))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //DOWNLOAD MANUAL
                                            downloadManual(holder, position, false, manual);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            downloadManual(holder, position, false, manual);
                        }
                    } else {
                        //ERROR DIALOG - NO INTERNET ACCESS
                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.error))
                                .setMessage(context.getString(R.string.error_download_offline))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        });
    }

    /*
     * Bin on Click action
     */
    private void binOnClickAction(final ViewHolder holder, final Manual manual, final int position) {
        // Two-step delete. The first tap arms the bin (red icon, label shown) and the second asks
        // for confirmation. Yes deletes and rebuilds the lists; No disarms. The armed state is
        // kept on the holder in isBinExpanded.
        holder.mDeleteManualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holder.isBinExpanded) {
                    holder.isBinExpanded = true;
                    holder.mDeleteManualLayout.setBackground(context.getDrawable(R.drawable.bg_bin_layout));
                    holder.mDeleteManualLabel.setVisibility(View.VISIBLE);
                    holder.mBin.setImageDrawable(context.getDrawable(R.drawable.ic_bin));
                    holder.mBin.setColorFilter(getColorFromRes(context, R.color.red));
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.are_you_sure))
                            .setMessage(context.getString(R.string.delete_manual) + " \"" + manual.getName() + "\"")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteManual(manual, holder, position, false);
                                    handleRecyclerViewsRefresh(null);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //RESET CLICK AND THEME
                                    holder.isBinExpanded = false;
                                    holder.mDeleteManualLayout.setBackground(null);
                                    holder.mDeleteManualLabel.setVisibility(View.GONE);
                                    holder.mBin.setImageDrawable(context.getDrawable(R.drawable.ic_bin));
                                    holder.mBin.setColorFilter(getColorFromRes(context, R.color.white));
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            }
        });
    }

    /*
     * Update vehicleSelected after the deletion of a manual
     */
    private void updateVehicleSelectedAfterDelete(String manualId) {
        // Finds the manual by id in the in-memory vehicle and resets its progress, status and
        // downloaded bytes. When no id matches, index stays 0 and the first manual is reset.
        int index = 0;
        for (int i = 0; i < vehicleSelected.getManuals().size(); i++) {
            if (vehicleSelected.getManuals().get(i).getId().equals(manualId)) {
                index = i;
                break;
            }
        }
        vehicleSelected.getManuals().get(index).setDownloadProgress(0);
        vehicleSelected.getManuals().get(index).setStatus(Manual.ManualStatus.toDownload);
        vehicleSelected.getManuals().get(index).setDownloadedByte(0);
    }

    /*
     * Update vehicleSelected after the download of a manual
     */
    private void updateVehicleSelectedAfterDownload(Manual manual) {
        // Copies progress, status and downloaded bytes from the given manual onto the same-id
        // entry of the in-memory vehicle. If no id matches, the first entry is overwritten.
        int index = 0;
        for (int i = 0; i < vehicleSelected.getManuals().size(); i++) {
            if (vehicleSelected.getManuals().get(i).getId().equals(manual.getId())) {
                index = i;
                break;
            }
        }
        vehicleSelected.getManuals().get(index).setDownloadProgress(manual.getDownloadProgress());
        vehicleSelected.getManuals().get(index).setStatus(manual.getStatus());
        vehicleSelected.getManuals().get(index).setDownloadedByte(manual.getDownloadedByte());
    }

    /*
     * Download manual
     */
    private void downloadManual(ViewHolder holder, int position, boolean isUpdate, Manual localManualToUpdate) {
        // Acts only when the tile is expanded and the holder's picker has a selected language. The
        // group's manual with exactly that language is used, or the group's first manual if none
        // matches.
        Boolean isExpanded = isTileExpanded(position);
        if (isExpanded) {
            Manual manual = null;
            String languageSelected = holder.getLanguageSelectedObs().getLanguageSelected();
            if (languageSelected != null) {
                int size = manualsGroups.get(position).getManuals().size();
                for (int i = 0; i < size; i++) {
                    if (manualsGroups.get(position).getManuals().get(i).getLanguage().equals(languageSelected)) {
                        manual = manualsGroups.get(position).getManuals().get(i);
                        break;
                    }
                }
                if (manual == null) manual = manualsGroups.get(position).getManuals().get(0);

                final Manual manualToDownload = manual;

                //MANUALS PROVIDED BY MANUFACTURING ARE DOWNLOADED WITHOUT ALERT
                if (vehicleSelected.getVin() != null && manualToDownload.isProvideByManufacturing()) {
                    prepareDownload(isUpdate, manualToDownload, holder, position);
                    return;
                }

                //ALERT ICON
                if (vehicleSelected.getVin() == null) {
                    alertIconMessage = context.getResources().getString(R.string.electronic_book_alert_1);
                } else {
                    alertIconMessage = context.getResources().getString(R.string.electronic_book_alert_2);
                }
                new AlertDialog.Builder(context)
                        .setTitle(alertIconTitle)
                        .setMessage(alertIconMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                prepareDownload(isUpdate, manualToDownload, holder, position);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }
    }

    /*
     * Set up the tile for downloading and start the download
     */
    private void prepareDownload(boolean isUpdate, Manual manual, ViewHolder holder, int position) {
        // Update path. The stored manual being replaced is marked shown, and the stored row with
        // the new manual's id is deleted in the same transaction. The manual to download then
        // takes the replaced manual's pub number and id, so the download is recorded under the
        // existing id.
        if (isUpdate) {
            Manual manualToUpdate = mRealm.where(Manual.class).equalTo("id", manual.getManualToUpdateId()).findFirst();
            mRealm.beginTransaction();
            manualToUpdate.setShowManual(true);
            mRealm.where(Manual.class).equalTo("id", manual.getId()).findFirst().deleteFromRealm();
            mRealm.commitTransaction();
            manual.setPdfPubNumber(manualToUpdate.getPdfPubNumber());
            manual.setId(manualToUpdate.getId());
        }
        //DISABLE CLICK
        holder.mLinearLayoutTile.setClickable(false);
        //DISABLE EXPANSION
        manualsGroups.get(position).setExpanded(false);
        //MODIFY THE TILE UI
        holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_downloading));
        holder.mGroupName.setTextColor(context.getResources().getColor(R.color.white));
        //CHANGE KEBAB ANIMATION
        rotateKebab(holder, -90, 0);
        //COLLAPSE TILE
        holder.mLinearLayoutExpandedContent.setVisibility(View.GONE);
        holder.mInteractionButton.setImageDrawable(null);
        //DISABLE TILE INFO
        holder.mTileInfo.setClickable(false);
        holder.mInteractionButton.setClickable(false);
        startDownload(manual, progress);
    }

    /*
     * Start download from GetAzurePathLumMF Adapter
     */
    private void startDownload(Manual manual, ProgressDialog progress) {
        // Passes this adapter along with the vehicle and manual, so download progress can come
        // back through update.
        GetAzurePathLum.request(context, vehicleSelected, manual, this, isNewVehicle, progress);
    }

    /*
     * Deletes the manual folder and resets its download state
     */
    private void deleteManual(Manual manual, ViewHolder holder, int position, boolean isUpdate) {
        // Times the delete so the progress dialog stays up at least 1500 ms. Example: work taking
        // 400 ms dismisses after 1100 ms more; work taking 2000 ms dismisses at once.
        long startTime = System.currentTimeMillis();
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(context.getString(R.string.loading));
        progress.setMessage(context.getString(R.string.wait_while_loading));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        try {
            // commons-io deleteDirectory removes the folder recursively. A folder still present
            // afterwards and an IOException are both logged to Crashes, and in both cases the
            // database reset below still runs.
            String directory = manual.getPathOnDeviceStorage();
            File manualDirectory = new File(directory);
            if (manualDirectory.exists()) {
                FileUtils.deleteDirectory(manualDirectory);
            }
            // LOG AN ERROR IF THE FOLDER STILL EXISTS
            if (new File(directory).exists()) {
                Crashes.trackError(new Exception(), new HashMap<String, String>() {{
                    put("error", "[DOWNLOAD-MANUAL] - error deleting folder!!");
                }}, null);
            }
        } catch (IOException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "[DOWNLOAD-MANUAL] - Folder not found");
            }}, null);
        }

        // Removes the manual's bookmarks and resets progress, status and downloaded bytes. The
        // stored row with this id must exist, since findFirst's result is used directly.
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Manual realmManual = realm.where(Manual.class).equalTo("id", manual.getId()).findFirst();
                realmManual.getBookmarks().deleteAllFromRealm();
                realmManual.setDownloadProgress(0);
                realmManual.setStatus(Manual.ManualStatus.toDownload);
                realmManual.setDownloadedByte(0);
            }
        });

        // Reloads the user, saves it and sends it through SendAnalyticsData so the backend
        // receives the changed manual state.
        userDataManager = new UserDataManager(mRealm);
        user = userDataManager.getUser();
        userDataManager.save(user);
        SendAnalyticsData.sendUserObjectToBackend(context, user);

        long endTime = System.currentTimeMillis();
        long difference = endTime - startTime;
        long progressDelay = difference > 1500 ? 0 : 1500 - difference;

        // The no-argument Handler binds to the calling thread's looper; here that is the UI
        // thread, since deleteManual runs from dialog clicks. A failing dismiss is logged rather
        // than thrown.
        if (progress.isShowing())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress.dismiss();
                    } catch (Exception exception) {
                        Crashes.trackError(exception, new HashMap<String, String>() {{
                            put("error", "[GET-VEHICLES] - Activity reloaded, progress doesn't exist");
                        }}, null);
                    }
                }
            }, progressDelay);
    }

    /*
     * Reset manual download (CLICK ON "X")
     */
    private void resetManualDownload(ViewHolder holder, Manual manual, int position) {
        //CANCEL DOWNLOAD
        AndroidNetworking.cancel(manual.getId());

        //ALTER DATABASE
        // The tile's manual is a detached copy, so the stored one is reset.
        mRealm.beginTransaction();
        // The stored row must exist for this id. Resetting its progress to 0 means the next
        // getDownloadingManual for this group skips it.
        Manual storedManual = mRealm.where(Manual.class).equalTo("id", manual.getId()).findFirst();
        storedManual.setDownloadProgress(0);
        storedManual.setStatus(Manual.ManualStatus.toDownload);
        storedManual.setDownloadedByte(0);
        mRealm.commitTransaction();

        holder.mGroupName.setTextColor(getColorFromRes(context, R.color.colorAccent));
        holder.mPercentageTextView.setText("");
        holder.mPercentageTextView.setVisibility(View.GONE);
        holder.mLanguageTextView.setText("");
        holder.mLanguageTextView.setVisibility(View.GONE);
        holder.mDownloadButton.setText(R.string.download);
        holder.mInteractionButton.setImageDrawable(context.getDrawable(R.drawable.ic_kebab));
        holder.mInteractionButton.setColorFilter(getColorFromRes(context, R.color.colorAccent));
        holder.mDeleteManualLayout.setVisibility(View.GONE);

        // A zero-size bar removes the progress fill.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                0,
                0
        );
        holder.mPercentageLayout.setLayoutParams(params);
        holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_background));
        holder.mAlertIcon.setVisibility(View.GONE);
        holder.mUpdateAvailable.setVisibility(View.GONE);

        // Rebinds this position so the tile is rebuilt from the reset stored state.
        notifyItemChanged(position);
    }

    /**
     * Opens its own Realm instance and checks each manual of the group by id in order. The first
     * stored row with progress above zero is returned as an unmanaged copy, which stays usable
     * after realm.close(); progress 100 also qualifies. Example: [DE at 0, EN at 37] returns a
     * copy of EN. The result is null when vehicleSelected is null or no manual has progress.
     */
    private Manual getDownloadingManual(int position) {
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        ManualsGroup manualsGroup = manualsGroups.get(position);
        RealmList<Manual> currentManualsList = manualsGroup.getManuals();

        if (vehicleSelected != null) {
            //RETURN AN UNMANAGED COPY OF THE FIRST MANUAL OF THE GROUP WITH A DOWNLOAD PROGRESS
            for (int j = 0; j < currentManualsList.size(); j++) {
                Manual realmManual = realm.where(Manual.class).equalTo("id", manualsGroups.get(position).getManuals().get(j).getId()).findFirst();
                if (realmManual != null && realmManual.getDownloadProgress() > 0) {
                    Manual manual = realm.copyFromRealm(realmManual);
                    realm.close();
                    return manual;
                }
            }
        }
        realm.close();
        return null;
    }

    /*
     * Refreshes the tiles when a download request changes
     */
    @Override
    public void update(DownloadRequest downloadRequest) {
        // Every progress event rebinds the matching tile. A FAILED request also unregisters this
        // adapter and rebuilds the lists.
        if (context != null) bindSingleTile(downloadRequest);
        if (downloadRequest.getRequestState().equals(DownloadRequest.RequestState.FAILED)) {
            handleRecyclerViewsRefresh(downloadRequest);
        }
    }


    /**
     * Matches the request to a tile by comparing each group's in-progress manual's pathAzure with
     * the request URL. At 100 % the lists are rebuilt and the observer is unregistered.
     * notifyItemChanged is posted to the main looper so it runs on the UI thread whatever thread
     * update is called from.
     */
    private void bindSingleTile(DownloadRequest downloadRequest) {
        for (int i = 0; i < manualsGroups.size(); i++) {
            Manual manualUpdated = getDownloadingManual(i);
            if (manualUpdated != null) {
                if (manualUpdated.getPathAzure().equals(downloadRequest.getUrl())) {
                    if (manualUpdated.getDownloadProgress() == 100) {
                        if (context != null) {
                            handleRecyclerViewsRefresh(downloadRequest);
                        }
                    }
                    final int positionFinal = i;
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(positionFinal);
                                }
                            });
                }
            }
        }
    }

    /**
     * Unregisters before rebuilding so the request stops notifying this adapter once its lists are
     * replaced.
     */
    public void handleRecyclerViewsRefresh(DownloadRequest downloadRequest) {
        if (downloadRequest != null) downloadRequest.unregister(this);
        downloadManualFragment.initRecyclerViews(context, false);
    }


    @Override
    public void updateLanguage(LanguageSelected languageSelected) {
        // Does nothing when the tile has no manual. If the selected language equals the manual's
        // language (case-sensitive) and progress is 100, the button becomes "open" or "update".
        // Any other language turns it into "download", which replaces the current manual with the
        // new language. Same language below 100 % leaves the button as it is.
        ViewHolder holder = languageSelected.getHolderDownload();
        int holderPosition = languageSelected.getPosition();
        Manual manual = languageSelected.getManual();

        if (manual != null) {
            if (manual.getLanguage().equals(languageSelected.getLanguageSelected())) {
                //CHECK IF THE MANUAL LANGUAGE IS ALREADY DOWNLOADED
                if (manual.getDownloadProgress() == 100) {
                    holder.mDownloadButton.setText(context.getString(R.string.open));
                    if (manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString()))
                        holder.mDownloadButton.setText(context.getString(R.string.update));
                    holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (manual.getStatus().equals(Manual.ManualStatus.downloaded.toString())) {
                                String location = manual.getPathOnDeviceStorage();
                                manualPath = location;
                                String manualName = manual.getName();
                                openReader(location, manualName, manual);
                            } else if (manual.getStatus().equals(Manual.ManualStatus.toUpdate.toString())) {
                                onClickDownloadOrUpdateButton(languageSelected, holder, manual, holderPosition, true);
                            }
                        }
                    });
                }
            } else {
                holder.mDownloadButton.setText(context.getString(R.string.download));
                holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickDownloadOrUpdateButton(languageSelected, holder, manual, holderPosition, false);
                    }
                });
            }
        }
    }

    /*
     * OnClick download or update
     */
    private void onClickDownloadOrUpdateButton(LanguageSelected languageSelected, ViewHolder holder, Manual manual, int holderPosition, boolean isUpdate) {
        //CHECK NETWORK
        //SEE WHETHER THE DEVICE HAS AN INTERNET CONNECTION
        boolean connectedOnCellular, connectedOnWifi, isConnected;
        // Same connectivity rules as the download button: Wi-Fi or cellular with the preference on
        // goes straight to the prompt, cellular with it off asks first, and no connection shows an
        // error.
        connectedOnWifi = Utils.isConnectedOnWifi(context);
        connectedOnCellular = Utils.isConnectedOnCellular(context);

        isConnected = connectedOnWifi || connectedOnCellular;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        downloadOnCellularEnabled = prefs.getBoolean("downloadOnCellularEnabled", true);

        //NOTIFY USER IF THERE IS NO CONNECTION
        if (isConnected) {
            //IF DOWNLOAD ON CELLULAR DATA IS DISABLED
            if (!downloadOnCellularEnabled && !connectedOnWifi) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.error))
                        .setMessage(context.getString(R.string.download_on_cellular_disabled))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                promptUpdateManualLanguage(languageSelected, holder, manual, holderPosition, isUpdate);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                promptUpdateManualLanguage(languageSelected, holder, manual, holderPosition, isUpdate);

            }
        } else {
            //ERROR DIALOG - NO INTERNET ACCESS
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.error))
                    .setMessage(context.getString(R.string.error_download_offline))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /*
     * Prompt language download or update
     */
    private void promptUpdateManualLanguage(LanguageSelected languageSelected, ViewHolder holder, Manual manual, int holderPosition, boolean isUpdate) {
        //DOWNLOAD NEW LANGUAGE ON EXISTING MANUAL
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.download_new_language_title))
                .setMessage(context.getString(R.string.download_new_language_message) + " " + Utils.getStringResourceByName(context, languageSelected.getLanguageName()) + ".")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Order matters. The current manual's files and stored state are deleted
                    // before downloadManual fetches the language chosen in the picker. isUpdate
                    // decides whether prepareDownload reuses the replaced manual's id.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                0,
                                0
                        );
                        holder.mPercentageLayout.setLayoutParams(params);
                        deleteManual(manual, holder, holderPosition, true);
                        holder.mChooseLanguage.setTextColor(getColorFromRes(context, R.color.colorAccent));
                        //REMOVE UPDATE AVAILABLE MESSAGE
                        holder.mUpdateAvailable.setVisibility(View.GONE);
                        holder.mPercentageTextView.setVisibility(View.VISIBLE);
                        downloadManual(holder, holderPosition, isUpdate, manual);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Declining keeps the current manual and only restores the button text
                        // colour.
                        holder.mDownloadButton.setTextColor(getColorFromRes(context, R.color.colorAccent));
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Toggles expansion from the group's stored flag and switches between the selected and plain
     * tile backgrounds.
     */
    private void setTileDefaultBehavior(ViewHolder holder, int position) {
        if (!manualsGroups.get(position).isExpanded()) {
            holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_selected));
            holder.mDownloadButton.setBackground(context.getDrawable(R.drawable.bg_download_button));
            //OPEN TILE
            expandTile(holder, position, true);
        } else {
            holder.mLinearLayoutTile.setBackground(context.getDrawable(R.drawable.bg_tile_manual_background));
            //COLLAPSE TILE
            collapseTile(holder, position);
        }
    }

    /*
     * Expand Tiles
     */
    private void expandTile(final ViewHolder holder, final int position, Boolean scroll) {
        // Marks the group expanded and rotates the kebab from 0 to -90. A 50 ms animation shows
        // the content on its first frame. The flags stay invisible until the animation ends, when
        // padding and the centred language are set, so the list never shows unpositioned.
        final ManualsGroup currentManualGroup = manualsGroups.get(position);
        currentManualGroup.setExpanded(true);
        rotateKebab(holder, 0, -90);
        Animation expandAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                //ALTER THE VIEW
                holder.mLinearLayoutExpandedContent.setVisibility(View.VISIBLE);
            }
        };
        expandAnimation.setDuration(50);
        holder.mLinearLayoutExpandedContent.startAnimation(expandAnimation);
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                holder.mLanguageFlagRecyclerView.setVisibility(View.INVISIBLE);
                holder.mLanguageLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //CALCULATE NEEDED PADDING
                final int FLAG_WIDTH = (int) Math.round(FLAG_WIDTH_DP);
                final int FLAG_MARGIN = (int) Math.round(FLAG_MARGIN_DP);

                // Pads both sides so a single flag plus its margin fits the centre. Example: if
                // dpToPx(62) yields 186 px and the list is 1080 px wide, each side gets (1080 −
                // 186) / 2 = 447 px.
                int sidePadding = (holder.mLanguageFlagRecyclerView.getWidth() - Utils.dpToPx(FLAG_WIDTH + FLAG_MARGIN)) / 2;

                holder.mLanguageFlagRecyclerView.setPadding(sidePadding, holder.mLanguageFlagRecyclerView.getPaddingTop(),
                        sidePadding, holder.mLanguageFlagRecyclerView.getPaddingBottom());

                List<Manual> availableManuals = currentManualGroup.getAvailableManuals(context);

                // Priority for the centred flag: the first downloaded or updatable manual (the
                // loop stops there), else the last manual before that point in the user's
                // language, else the last EN, else the middle index. Example: five flags with no
                // download, no language match and no EN gives 5 / 2 = 2. An empty list gives 0.
                int scrollToLanguage = -1;
                int toUpdateOrDownloadedManualPosition = -1;
                int englishPosition = -1;
                for (int i = 0; i < availableManuals.size(); i++) {
                    Manual m = availableManuals.get(i);
                    //Prefer a downloaded or updatable manual
                    if ((m.getStatus().equals(Manual.ManualStatus.downloaded.toString()) || m.getStatus().equals(Manual.ManualStatus.toUpdate.toString()))) {
                        scrollToLanguage = i;
                        toUpdateOrDownloadedManualPosition = i;
                        break;
                    }
                    if ("EN".equalsIgnoreCase(m.getLanguage())) englishPosition = i;
                    if (m != null && StringUtils.equalsAnyIgnoreCase(languageSelected, m.getLanguage()))
                        scrollToLanguage = i;
                }

                if (toUpdateOrDownloadedManualPosition > -1) {
                    scrollToLanguage = toUpdateOrDownloadedManualPosition;
                } else {
                    if (scrollToLanguage <= -1) {
                        if (englishPosition > -1) {
                            scrollToLanguage = englishPosition;
                        } else {
                            scrollToLanguage = availableManuals.size() / 2;
                        }
                    }
                }

                ((LanguageFlagAdapter) holder.mLanguageFlagRecyclerView.getAdapter()).changeSelection(scrollToLanguage, false);
                // Scrolls so the chosen flag lands in the padded centre slot.
                holder.mLanguageFlagRecyclerView.scrollToPosition(scrollToLanguage);

                holder.mLanguageFlagRecyclerView.setVisibility(View.VISIBLE);
                holder.mLanguageLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Posted on the list so the focus request runs after layout, letting the NestedScrollView
        // bring the expanded tile into view.
        if (scroll) {
            rv.post(new Runnable() {
                @Override
                public void run() {
                    mNestedScrollView.requestChildFocus(holder.mDownloadTile, holder.mDownloadTile);
                }
            });
        }
    }

    /*
     * Collapse Tiles
     */
    private void collapseTile(final ViewHolder holder, int position) {
        // Clears the group flag and rotates the kebab back. The content is hidden on the first
        // frame of a 2000 ms animation.
        manualsGroups.get(position).setExpanded(false);
        rotateKebab(holder, -90, 0);
        Animation collapseAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                //ALTER THE VIEW
                holder.mLinearLayoutExpandedContent.setVisibility(View.GONE);
            }
        };
        collapseAnimation.setDuration(2000);
        holder.mLinearLayoutExpandedContent.startAnimation(collapseAnimation);
    }

    private Boolean isTileExpanded(int position) {
        return manualsGroups.get(position).isExpanded();
    }

    /*
     *
     * Rotate kebab animation
     */
    private void rotateKebab(final ViewHolder holder, float from, float to) {
        // 500 ms decelerating rotation around the button's centre. Fill-after keeps the end angle,
        // so the kebab stays at -90 while expanded and returns to 0 on collapse.
        final AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.setFillAfter(true);
        set.setFillEnabled(true);

        final RotateAnimation animation =
                new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(500);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        holder.mInteractionButton.startAnimation(set);
    }

    @Override
    public int getItemCount() {
        return manualsGroups.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * mDownloadTile and mLinearLayoutTile are both looked up from R.id.download_tile, so they
         * refer to the same view.
         */
        LinearLayout mDownloadTile;
        RecyclerView mLanguageFlagRecyclerView;
        TextView mLanguageLabel;
        ImageView mInteractionButton;
        LinearLayout mLinearLayoutTile;
        TextView mGroupName;
        LinearLayout mLinearLayoutExpandedContent;
        Button mDownloadButton;
        LinearLayout mPercentageLayout;
        TextView mChooseLanguage;
        ImageView mBin;
        LinearLayout mTileInfo;
        TextView mPercentageTextView;
        TextView mLanguageTextView;
        LinearLayout mDeleteManualLayout;
        TextView mDeleteManualLabel;
        ImageView mAlertIcon;
        LinearLayout mUpdateAvailable;
        LinearLayout mKebabClickLayout;
        /**
         * Per-holder armed state of the bin, set and cleared by binOnClickAction.
         */
        Boolean isBinExpanded = false;
        /**
         * Replaced on every bind by initTileUI. downloadManual reads its selected language to
         * choose the manual.
         */
        LanguageSelected languageSelectedObs;
        String languageSelected;
        /**
         * Kept so the next bind of this holder can remove the listener it added before adding a
         * new one.
         */
        RecyclerView.OnScrollListener flagScrollListener;

        ViewHolder(View itemView) {
            super(itemView);
            mDownloadTile = itemView.findViewById(R.id.download_tile);
            mLanguageFlagRecyclerView = itemView.findViewById(R.id.language_flag_recycler_view);
            mLanguageLabel = itemView.findViewById(R.id.language_name);
            mInteractionButton = itemView.findViewById(R.id.kebab);
            mLinearLayoutTile = itemView.findViewById(R.id.download_tile);
            mGroupName = itemView.findViewById(R.id.group_name);
            mLinearLayoutExpandedContent = itemView.findViewById(R.id.expanded_content);
            mDownloadButton = itemView.findViewById(R.id.download_button);
            mPercentageLayout = itemView.findViewById(R.id.percentage_layout);
            mChooseLanguage = itemView.findViewById(R.id.choose_language);
            mBin = itemView.findViewById(R.id.bin);
            mTileInfo = itemView.findViewById(R.id.tile_info);
            mPercentageTextView = itemView.findViewById(R.id.percentage_label);
            mLanguageTextView = itemView.findViewById(R.id.manual_selected);
            mDeleteManualLayout = itemView.findViewById(R.id.delete_manual_layout);
            mDeleteManualLabel = itemView.findViewById(R.id.delete_manual_label);
            mAlertIcon = itemView.findViewById(R.id.alert);
            mUpdateAvailable = itemView.findViewById(R.id.update_available_layout);
            mKebabClickLayout = itemView.findViewById(R.id.kebab_click_layout);
            // A tap on the whole item is forwarded to mClickListener with the adapter position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }


        public void setLanguageSelected(Manual manual) {
            this.languageSelected = manual.getLanguage();
        }

        //GETTER AND SETTER
        public void setLanguageSelectedObs(LanguageSelected languageSelectedObs) {
            this.languageSelectedObs = languageSelectedObs;
        }

        public LanguageSelected getLanguageSelectedObs() {
            return languageSelectedObs;
        }

    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Optional listener; with none set, item taps are ignored.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /*
     * Open Manual directly in Reader activity
     */
    private void openReader(String path, String manualName, Manual manual) {
        // Ordinary screens open ParagraphSelectorActivity and large screens open
        // LumActivityLandscape; context must be an Activity. The manual is stored in
        // OpenManualSingleton and the content is loaded from manualPath plus "lum.json" before the
        // activity starts, so the reader finds both ready.
        Class activity = !Utils.isLargeScreen((Activity) context) ? ParagraphSelectorActivity.class : LumActivityLandscape.class;
        Intent i = new Intent(context, activity);
        i.putExtra("manualName", manualName);
        // Uses the manualPath field, not the path argument; callers set the field just before
        // calling.
        i.putExtra("manualPath", manualPath);
        i.putExtra("vehicleSelectedVirtualVin", vehicleSelected.getVirtualVin());
        OpenManualSingleton.openManualSingleton.setOpenManual(manual);
        // Positions kept from the manual read before do not belong to this one.
        IndexesHolder.indexesHolder.clearIndexes();
        LumSingleton.createLumFromPath(manualPath, filename, context.getApplicationContext());
        context.startActivity(i);
    }

}

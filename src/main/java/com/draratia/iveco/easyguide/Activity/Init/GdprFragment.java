/*
 * Shows the privacy notice in a WebView and gates the first-run flow on the user accepting it. The
 * fromInit extra from the host activity selects the mode. On first run, the accept button appears
 * after the page finishes loading; tapping it with a network stores gdprAccepted and moves on.
 * Otherwise the screen has no accept button, and leaving returns to MainActivity with
 * fromSettings. A non-cancelable progress dialog covers loading; it is dismissed when the page
 * finishes or cancelled in onDestroy.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Manuals.GetLUMs;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.draratia.iveco.easyguide.Service.Utility.UtilsLanguage;

import io.realm.Realm;

import java.util.Locale;

public class GdprFragment extends Fragment {
    private WebView mGDPRWebview;
    private Button mAcceptButton;
    /**
     * Shared loading dialog, also handed to GetLUMs when continuing a deep link.
     */
    private ProgressDialog progress;
    private Boolean fromInit = false;
    /**
     * Once true, onPageFinished keeps the accept button hidden.
     */
    private boolean webViewError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gdpr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* 1 - Check if activity has been called from Init */
        if (getActivity().getIntent().getExtras() != null) {
            fromInit = getActivity().getIntent().getExtras().getBoolean("fromInit");
        }

        /* 2 - Set action bar title */
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.gdpr);

        /* 3 - Loading dialog */
        progress = new ProgressDialog(getCorrectContext());

        /* 4- Load GDPR file by setting the proper language */
        String languageToLoad = UtilsLanguage.getGdprLanguageMap().get(PreferenceManager.getDefaultSharedPreferences(getCorrectContext()).getString("language_key", Locale.getDefault().getLanguage())).toLowerCase();

        progress.setTitle(getCorrectContext().getString(R.string.loading));
        progress.setMessage(getCorrectContext().getString(R.string.wait_while_loading));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        /* 5 - Setup webview */
        mGDPRWebview = view.findViewById(R.id.gdpr_webview);
        mGDPRWebview.getSettings().setJavaScriptEnabled(true);
        mGDPRWebview.getSettings().setAllowFileAccess(true);
        mGDPRWebview.setWebViewClient(new WebViewClient());

        mAcceptButton = view.findViewById(R.id.gdpr_confirm);
        // Hidden until a page has finished loading, so the notice cannot be accepted before it is
        // displayed.
        mAcceptButton.setVisibility(View.GONE);
        mAcceptButton.setText(R.string.accept);

        ConstraintLayout layout = view.findViewById(R.id.web_view_layout);

        final Handler handler = new Handler();
        // The page request is posted 2000 ms later on this thread's handler, after the dialog is
        // already showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGDPRWebview.loadUrl("https://www.vendor.example/legal/privacy-notice.html?lang=" + languageToLoad + "&brand=iveco_easyguide");
            }
        }, 2000);

        boolean availableWifi = Utils.isConnectedOnWifi(getCorrectContext());
        boolean availableCellular = Utils.isConnectedOnCellular(getCorrectContext());
        boolean availableNetwork = availableWifi || availableCellular;
        // With neither Wi-Fi nor cellular, the WebView is hidden and an alert offers a retry; the
        // delayed load is still posted.
        if (!availableNetwork) {
            mGDPRWebview.setVisibility(View.GONE);
            showNoConnectionAlert();
        }

        // When not in the first-run flow, the web view layout fills its parent with zero margins.
        if (!fromInit) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(params);
        }

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at tap time. Only with a network is the acceptance
                // stored and the flow continued; otherwise the retry alert appears.
                if (fromInit) {
                    if (Utils.isConnectedToNetwork(getCorrectContext())) {
                        updateSharedPreferences();
                        goToNextActivity();
                    } else {
                        showNoConnectionAlert();
                    }
                } else {
                    backToSettings();
                }
            }
        });

        mGDPRWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                webViewError = true;
                reloadActivity();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewError = true;
                reloadActivity();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The button shows only in first-run mode and when no load error was recorded; the
                // dialog is dismissed in every case.
                if (fromInit && !webViewError) {
                    mAcceptButton.setVisibility(View.VISIBLE);
                }
                progress.dismiss();
            }
        });
    }

    private void showNoConnectionAlert() {
        new AlertDialog.Builder((Activity) getCorrectContext())
                .setTitle(getCorrectContext().getResources().getString(R.string.error))
                .setMessage(getCorrectContext().getResources().getString(R.string.first_access_error))
                .setCancelable(false)
                .setPositiveButton(getCorrectContext().getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    // Retry restarts this screen in first-run mode, and otherwise returns to
                    // MainActivity.
                    public void onClick(DialogInterface dialog, int which) {
                        if (fromInit) {
                            reloadActivity();
                        } else {
                            backToSettings();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * android.app.Fragment only gained getContext() in API 23 (M), so older devices use the host
     * activity instead.
     */
    private Context getCorrectContext() {
        return (Utils.getSDKVersion() < Build.VERSION_CODES.M) ? getActivity() : this.getContext();
    }

    private void goToNextActivity() {

        // There are three cases. A normal launch goes to vehicle setup. A launch from another app
        // with a VIN continues through GetLUMs, with the VIN uppercased and the loading dialog
        // passed along. A launch from another app without a VIN clears that flag and falls back to
        // vehicle setup.
        boolean comingFromAnotherApp = SelectedVehicleSingleton.selectedVehicleSingleton.getComingFromAnotherApp();
        String vin = SelectedVehicleSingleton.selectedVehicleSingleton.getVinFromDeepLink();
        if (!comingFromAnotherApp) {
            goToAddVehiclesActivity();
        } else if (vin != null) {
            GetLUMs.request(getCorrectContext(), vin.toUpperCase(), null, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, true, progress);
        } else {
            SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(false);
            goToAddVehiclesActivity();
        }
    }

    private void goToAddVehiclesActivity() {
        Intent intent = new Intent(getActivity(), AddVehicleActivity.class);

        /* Check if Vehicles are set */
        Realm thisRealm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
        UserDataManager thisUserDataManager = new UserDataManager(thisRealm);
        User selectedUser = thisUserDataManager.getUser();
        // Users with at least one downloaded vehicle go to MainActivity instead; a null user keeps
        // AddVehicleActivity.
        if (selectedUser != null && selectedUser.getDownloadedVehicles().size() > 0) {
            intent = new Intent(getCorrectContext(), MainActivity.class);
        }
        thisRealm.close();

        /* Clear the task - this is needed in order to avoid going back to this activity with back button */
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.getCorrectContext().startActivity(intent);

    }

    private void updateSharedPreferences() {
        // commit() writes synchronously, so the accepted flag is saved before the task is cleared.
        PreferenceManager.getDefaultSharedPreferences(this.getCorrectContext()).edit().putBoolean("gdprAccepted", true).commit();
    }

    private void reloadActivity() {
        // A fresh GdprActivity carries the current fromInit value, so the reload stays in the same
        // mode; the current activity is finished before it starts.
        Intent intent = new Intent(getCorrectContext(), GdprActivity.class);
        intent.putExtra("fromInit", fromInit);
        ((Activity) getCorrectContext()).finish();
        startActivity(intent);
    }

    private void backToSettings() {
        // Finishes this activity and reopens MainActivity with CLEAR_TOP and fromSettings, the
        // same as GdprActivity's own back handling.
        getActivity().finish();
        Intent intent = new Intent(getCorrectContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromSettings", true);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the fragment is destroyed would outlive its window, so it is
        // cancelled here.
        if (progress != null && progress.isShowing()) {
            progress.cancel();
        }
    }

}

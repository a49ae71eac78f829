/*
 * Shows the app languages with their description and decoded flag image, and marks the one
 * matching the "language_key" preference. When the preference is missing it uses the device
 * locale's language. A tap first applies the lowercased code through LocaleManager, which finishes
 * the host activity and starts a fresh one. It then moves the mark, stores the code on the user in
 * Realm and sends the user to the backend. The context must be an Activity, because setNewLocale
 * casts it to finish and restart it.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.Language;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.LocaleManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

public class SelectLanguageAdapter extends RecyclerView.Adapter<SelectLanguageAdapter.ViewHolder>{
    private ArrayList<Language> languageList;
    /**
     * Decides which screen a language change restarts into and is passed on to it as the
     * "fromInit" extra.
     */
    private boolean fromInit;
    private LayoutInflater mInflater;
    private SelectLanguageAdapter.ItemClickListener mClickListener;
    /**
     * Adapter position of the marked row; -1 means nothing is marked yet and binds compare against
     * the preferred language.
     */
    private int lastSelectedPosition = -1;
    private Context context;

    // data is passed into the constructor
    SelectLanguageAdapter(Context context, ArrayList<Language> languageList, boolean fromInit) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.languageList = languageList;
        this.fromInit = fromInit;
    }

    // inflates the row layout from xml when needed
    @Override
    public SelectLanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_language_app, parent, false);
        return new SelectLanguageAdapter.ViewHolder(view);
    }

    // binds the data to the text view in each row
    @Override
    public void onBindViewHolder(final SelectLanguageAdapter.ViewHolder holder, final int position) {

        holder.mLanguageTextView.setText(languageList.get(position).getDescription());
        holder.mLanguageImageView.setImageBitmap(Utils.imageFromString(languageList.get(position).getImgBase64()));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String prefLanguage = sharedPref.getString("language_key", Locale.getDefault().getLanguage());

        // The preference holds a lowercase code, so each row's code is lowercased before
        // comparing, e.g. a row code "EN" matches a preference of "en".
        if(lastSelectedPosition == -1){
            if(prefLanguage.equals(languageList.get(position).getCode().toLowerCase())){
                holder.mSelectedIcon.setVisibility(View.VISIBLE);
                lastSelectedPosition = position;
            }else{
                holder.mSelectedIcon.setVisibility(View.GONE);
            }
        }else if(lastSelectedPosition != position) {
            holder.mSelectedIcon.setVisibility(View.GONE);
        }else{
            holder.mSelectedIcon.setVisibility(View.VISIBLE);
        }


        holder.mSetLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale is applied before the selection and Realm updates, so those steps run
                // while the host activity is already finishing.
                setNewLocale(languageList.get(position).getCode().toLowerCase());

                // The old row is queued for a rebind before lastSelectedPosition moves, so when it
                // rebinds it differs from the new position and hides its icon.
                notifyItemChanged(lastSelectedPosition);
                lastSelectedPosition = holder.getAdapterPosition();
                holder.mSelectedIcon.setVisibility(View.VISIBLE);

                Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);

                UserDataManager userDataManager = new UserDataManager(realm);
                User user = userDataManager.getUser();
                realm.beginTransaction();
                // The code is stored on the user as it appears in the list, without lowercasing.
                user.setPreferredLanguageApp(languageList.get(position).getCode());
                realm.commitTransaction();

                userDataManager.save(user);

                SendAnalyticsData.sendUserObjectToBackend(context,user);
                realm.close();
            }
        });
    }

    private boolean setNewLocale(String language) {
        LocaleManager.setNewLocale(context, language);

        ((Activity) context).finish();

        Intent intentToInit;
        // Only a large screen in landscape outside setup restarts into MainActivity with
        // "fromSettings". Every other case reopens SelectLanguageActivity, e.g. a phone in
        // portrait always does.
        if(Utils.isLargeScreen((Activity) context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(!fromInit){
                intentToInit = new Intent(context, MainActivity.class);
                intentToInit.putExtra("fromSettings",true);
            }else{
                intentToInit = new Intent(context, SelectLanguageActivity.class);
            }
        }else{
            intentToInit = new Intent(context, SelectLanguageActivity.class);
        }

        if (fromInit)
            intentToInit.putExtra("fromInit",true);
        context.startActivity(intentToInit);

        // The result is always true.
        return true;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return languageList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mLanguageImageView;
        TextView mLanguageTextView;
        LinearLayout mSetLanguageLayout;
        ImageView mSelectedIcon;

        ViewHolder(View itemView) {
            super(itemView);
            mLanguageImageView = itemView.findViewById(R.id.language_flag);
            mLanguageTextView = itemView.findViewById(R.id.language);
            mSetLanguageLayout = itemView.findViewById(R.id.set_language);
            mSelectedIcon = itemView.findViewById(R.id.selected_icon);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(SelectLanguageAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

/*
 * Shows the country list as rows and keeps one row marked as chosen, writing each pick straight
 * into the user Realm. Every bind works out a default code from the SIM, replaced by the stored
 * user's country when a user exists. While no row is marked yet, the first bound row whose code
 * matches that default gets the mark. A tap moves the mark, stores the row's code on the user,
 * sends the user to the backend and clears the i18n last-update marker in the dynamic-levels
 * Realm.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Model.Country;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.DynamicLevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;

import io.realm.Realm;

import java.util.ArrayList;

public class SelectCountryAdapter extends RecyclerView.Adapter<SelectCountryAdapter.ViewHolder>{
    private ArrayList<Country> countryList;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Adapter position of the marked row, shared by binds and clicks; -1 means nothing is marked
     * yet, so binds fall back to matching the default code.
     */
    private int lastSelectedPosition = -1;
    private Context context;

    // data is passed into the constructor
    SelectCountryAdapter(Context context, ArrayList<Country> countryList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.countryList = countryList;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_country, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the text view in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.mCountryTextView.setText(countryList.get(position).getName());

        // Recomputed on every bind: the SIM country ISO is uppercased so it can be compared with
        // the row codes, e.g. a SIM value "it" becomes "IT".
        String simSavedCountryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        String fallbackIso = simSavedCountryIso.toUpperCase();

        Realm userRealm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        UserDataManager userDataManager = new UserDataManager(userRealm);
        // A stored user's country overrides the SIM value, so after a pick the default follows the
        // saved choice rather than the device.
        if(userDataManager.isUserCreatedOnRealm()){
            fallbackIso = userDataManager.getUser().getCountryId();
        }

        // The Realm lives only for this bind; nothing read from it is kept past this line.
        userRealm.close();

        // While nothing is marked, the first matching row takes the mark. After that, only the
        // marked position shows the flag and every other row hides it, which also clears a flag
        // left on a recycled view.
        if(lastSelectedPosition == -1){
            if(countryList.get(position).getCode().equals(fallbackIso)){
                holder.mSelectedFlag.setVisibility(View.VISIBLE);
                lastSelectedPosition = position;
            }else{
                holder.mSelectedFlag.setVisibility(View.GONE);
            }
        }else if(lastSelectedPosition != position) {
            holder.mSelectedFlag.setVisibility(View.GONE);
        }else{
            holder.mSelectedFlag.setVisibility(View.VISIBLE);
        }

        holder.mSelectCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is queued for a rebind before lastSelectedPosition changes; the
                // rebind runs later, sees the new value and hides the old flag.
                notifyItemChanged(lastSelectedPosition);
                lastSelectedPosition = holder.getAdapterPosition();
                holder.mSelectedFlag.setVisibility(View.VISIBLE);

                Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);

                UserDataManager userDataManager = new UserDataManager(realm);
                User user = userDataManager.getUser();

                // The user object belongs to the open Realm, so it must be changed inside a write
                // transaction; save and the backend send then use the updated object.
                realm.beginTransaction();
                user.setCountryId(countryList.get(position).getCode());
                realm.commitTransaction();

                userDataManager.save(user);

                SendAnalyticsData.sendUserObjectToBackend(context,user);

                realm.close();

                //Reset the i18n last-update marker of the dynamic levels
                Realm dynamicLevelRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);
                DynamicLevelsDataManager dynamicLevelsDataManager = new DynamicLevelsDataManager(dynamicLevelRealm);
                dynamicLevelsDataManager.cleari18nLastUpdate();
                dynamicLevelRealm.close();
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return countryList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mCountryTextView;
        ImageView mSelectedFlag;
        LinearLayout mSelectCountryLayout;
        ViewHolder(View itemView) {
            super(itemView);

            mCountryTextView = itemView.findViewById(R.id.country_name);
            mSelectedFlag = itemView.findViewById(R.id.selected_icon);
            mSelectCountryLayout = itemView.findViewById(R.id.set_country);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position on, and only when setClickListener has
            // set a listener.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

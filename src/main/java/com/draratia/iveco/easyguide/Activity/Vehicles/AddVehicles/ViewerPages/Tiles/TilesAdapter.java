/*
 * Binds each child DynamicLevel to a tile cell and routes a tap to the next step. Binding looks up
 * a translated label in the dynamic-levels Realm and a Base64 image in the levels-images Realm. If
 * the image is absent, it clears lastUpdateCall on the first stored DynamicLevels record. A tap
 * records the tab position, then branches on the level's children type: it pushes the level onto
 * CurrentNavigationLevel and opens TilePageActivity or ItemListActivity, or, for "END", selects
 * the level's vehicle and starts a GetLUMs request using the fragment's progress dialog.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.ItemList.ItemListActivity;
import com.draratia.iveco.easyguide.Model.DynamicLevel;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Model.TranslationAssociation;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.CurrentNavigationLevel.CurrentNavigationLevel;
import com.draratia.iveco.easyguide.Service.Manuals.GetLUMs;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedTabHelper.SelectedTabHelper;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;

import io.realm.Realm;
import io.realm.RealmList;

public class TilesAdapter extends RecyclerView.Adapter<TilesAdapter.ViewHolder> {

    /**
     * These are the children of the fragment's current level; getItemCount and onBindViewHolder
     * read the list directly.
     */
    private RealmList<DynamicLevel> levels;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    private ProgressDialog progress;
    /**
     * The hosting tab's position, or -1 when the fragment is not in a tab.
     */
    private int tabAdapterPosition;


    // data is passed into the constructor
    TilesAdapter(Context context, RealmList<DynamicLevel> levels, ProgressDialog progress, int tabAdapterPosition) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.levels = levels;
        this.progress = progress;
        this.tabAdapterPosition = tabAdapterPosition;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_vehicle, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DynamicLevel currentLevel = levels.get(position);

        // Each bind opens and closes the user, dynamic-levels and levels-images Realms in turn, so
        // nothing stays open between binds.
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        UserDataManager manager = new UserDataManager(realm);
        String i18nCode = manager.getUser().getPreferredLanguageApp();
        if (i18nCode == null) i18nCode = "EN";
        realm.close();

        realm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);
        // Same lookup as the activity title, keyed by levelCode: language "EN" plus key levelCode
        // yields geti18nValue(), and a miss on either step shows the level code itself.
        if (realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst() != null) {
            if (realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst().getTranslations()
                    .where().equalTo("i18nKey", currentLevel.getLevelCode()).findFirst() != null) {
                holder.mVehicleNameTextView.setText(realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst()
                        .getTranslations().where().equalTo("i18nKey", currentLevel.getLevelCode()).findFirst().geti18nValue());
            } else {
                holder.mVehicleNameTextView.setText(currentLevel.getLevelCode());
            }
        } else {
            holder.mVehicleNameTextView.setText(currentLevel.getLevelCode());
        }
        realm.close();

        realm = RealmSettings.open(RealmSettings.RealmType.LEVELS_IMAGES, context);

        // The level's imgRef is matched against HMKey; HMValue holds the image bytes as Base64
        // text.
        ImageRef imageRef = realm.where(ImageRef.class).equalTo("HMKey", currentLevel.getImgRef()).findFirst();

        // Se è stato scaricato prima
        if (imageRef != null) {
            final byte[] imgByte = Base64.decode(imageRef.getHMValue(), Base64.DEFAULT);
            // BitmapFactory returns null when the bytes cannot be decoded as an image, and setting
            // null clears the image view.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            holder.mVehicleImageView.setImageBitmap(bitmap);
        } else {
            //Non è mai stato scaricato -> Annullo lastUpdateCall
            Realm levelsRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);
            DynamicLevels lastDownloadedVersion = levelsRealm.where(DynamicLevels.class).findFirst();
            if (lastDownloadedVersion != null) {
                // Realm only allows this write inside a transaction, and it is committed before
                // the Realm is closed.
                levelsRealm.beginTransaction();
                lastDownloadedVersion.setLastUpdateCall(null);
                levelsRealm.commitTransaction();
            }
            levelsRealm.close();
        }
        realm.close();

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tab index is saved before navigating away, so the tab host can know which
                // tab the tap came from.
                if (tabAdapterPosition!= -1)
                    SelectedTabHelper.selectedTabHelper.setTabIndex(tabAdapterPosition);

                Intent intent;
                // Only "TILES", "ITEM_LIST" and "END" are handled; any other value makes the tap
                // do nothing.
                switch (currentLevel.getChildrenType()) {
                    case "TILES":
                        intent = new Intent(context, TilePageActivity.class);
                        intent.putExtra("nextTitle", currentLevel.getChildrenCode());
                        // The next TilePageActivity's fragment has no container, so it reads this
                        // pushed level as its current one, and its back handling pops it.
                        CurrentNavigationLevel.currentNavigationLevel.putCurrentNavigationLevel(currentLevel);
                        context.startActivity(intent);
                        break;
                    case "ITEM_LIST":
                        intent = new Intent(context, ItemListActivity.class);
                        intent.putExtra("nextTitle", currentLevel.getChildrenCode());
                        CurrentNavigationLevel.currentNavigationLevel.putCurrentNavigationLevel(currentLevel);
                        context.startActivity(intent);
                        break;
                    case "END":
                        // A final tile is expected to carry a vehicle; its virtual VIN and the
                        // vehicle itself are passed to the manuals request.
                        Vehicle vehicle = currentLevel.getVehicle();
                        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(vehicle);
                        // The progress dialog belongs to the hosting fragment.
                        GetLUMs.request(context, vehicle.getVirtualVin(), vehicle, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, true, progress);
                        break;
                }
            }
        });
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // Counts the children as they are now, since the list is read directly.
        return levels.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mVehicleNameTextView;
        ImageView mVehicleImageView;
        LinearLayout mVehicleLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mVehicleLayout = (LinearLayout) itemView.findViewById(R.id.vehicle_layout);
            mVehicleNameTextView = (TextView) itemView.findViewById(R.id.vehicle_name);
            mVehicleImageView = (ImageView) itemView.findViewById(R.id.vehicle_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is pending,
            // and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }


    }

    private void setFadeAnimation(View view) {
        // Fades a view from fully transparent to opaque over 1000 ms.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        view.startAnimation(anim);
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

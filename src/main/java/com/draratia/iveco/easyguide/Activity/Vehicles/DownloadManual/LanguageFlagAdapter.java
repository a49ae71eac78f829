/*
 * Shows the language flags of one downloadable manual inside a row of DownloadableManualsAdapter
 * and lets the user pick one. A tap on a flag goes through changeSelection. That method writes the
 * chosen language code and name into the LanguageSelected object given to the constructor,
 * rewrites the parent row's language label, notifies that object's observers, and then rebinds
 * every flag. The parent holder's label and flag RecyclerView are shared state that this adapter
 * writes into. The flag size taken from the first inflated view is the reference for both
 * enlarging the selected flag and restoring the others.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Manuals.LanguageSelected;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class LanguageFlagAdapter extends RecyclerView.Adapter<LanguageFlagAdapter.ViewHolder> {

    private List<Manual> manualLanguages;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private int originalFlagMarginTop;
    private ViewGroup.LayoutParams originalFlagSize = null;
    private Context context;
    private DownloadableManualsAdapter.ViewHolder parentHolder;
    private ArrayList<LanguageSelected> languagesSelected = new ArrayList<>();

    // data is passed into the constructor
    LanguageFlagAdapter(Context context, List<Manual> manualLanguages, DownloadableManualsAdapter.ViewHolder parentHolder, LanguageSelected languageSelected, Manual manual) {
        // A lastSelectedPosition of -1 means nothing is selected yet, so every flag binds at its
        // original size until the first changeSelection.
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.manualLanguages = manualLanguages;
        this.parentHolder = parentHolder;
        this.languageSelected = languageSelected;
        languagesSelected.add(languageSelected);
        this.lastSelectedPosition = -1;
        this.manual = manual;
    }

    /**
     * Resources.getColor is used below API 23 because Context.getColor only exists from API 23 on.
     */
    private int getColorFromRes(Context context, int color) {
        if (Utils.getSDKVersion() < Build.VERSION_CODES.M) {
            return context.getResources().getColor(color);
        }else{
            return context.getColor(color);
        }
    }

    private LanguageSelected languageSelected;
    private Manual manual;
    private int lastSelectedPosition;
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_language_flag, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Only the first holder's layout params are kept, so all later flags are sized against
        // that one reference, and its top margin is taken to be 0.
        if (originalFlagSize == null) {
            originalFlagSize = viewHolder.mLanguageFlagRadioButton.getLayoutParams();
            originalFlagMarginTop = 0;
        }
        return viewHolder;
    }

    // binds the data to the View in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
            // The parent label is recoloured on every flag bind: white once the manual's download
            // progress is exactly 100, accent colour at any other value or when there is no
            // manual.
            if (manual != null && manual.getDownloadProgress() == 100){
                parentHolder.mLanguageLabel.setTextColor (getColorFromRes(context, R.color.white));
            } else {
                parentHolder.mLanguageLabel.setTextColor (getColorFromRes(context, R.color.colorAccent));
            }
            // load image
            holder.mLanguageFlagRadioButton.setImageBitmap(Utils.imageFromString(manualLanguages.get(position).getLanguageImg()));
            // set border
            holder.mLanguageFlagRadioButton.setBackgroundResource(R.drawable.bg_flag_circle_border);
            // The selected flag grows by 1.2 and moves up by a tenth of its height, so it grows
            // around its centre. For example, a 50x50 reference becomes 60x60 with a top margin of
            // 0 - 5 = -5.
            if (lastSelectedPosition == position) {
                LinearLayout.LayoutParams flagMargin = new LinearLayout.LayoutParams(
                        (int) Math.round(originalFlagSize.width * 1.2),
                        (int) Math.round(originalFlagSize.height * 1.2));
                flagMargin.topMargin = originalFlagMarginTop - (int) Math.round(originalFlagSize.height * 0.1);
                holder.mLanguageFlagRadioButton.setLayoutParams(flagMargin);
            } else {
                // The cast assumes the flag sits in a LinearLayout. A non-zero top margin marks a
                // recycled view that was enlarged, and only that view is reset to the reference
                // params.
                if (((LinearLayout.LayoutParams)holder.mLanguageFlagRadioButton.getLayoutParams()).topMargin != originalFlagMarginTop) {
                    holder.mLanguageFlagRadioButton.setLayoutParams(originalFlagSize);
                }
            }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return manualLanguages.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        ImageView mLanguageFlagRadioButton;

        ViewHolder(View itemView) {
            super(itemView);
            mLanguageFlagRadioButton = itemView.findViewById(R.id.language_flag);
            mLanguageFlagRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 while the list is being laid out, and
                    // changeSelection ignores that value.
                    int selectedPosition = getAdapterPosition();
                    changeSelection(selectedPosition, true);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap on the item view is only forwarded when a listener has been set through
            // setClickListener.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }


    }

    public void changeSelection(int selectedPosition, Boolean scroll) {
        if (selectedPosition != -1) {
            // Tapping the flag that is already selected does nothing, so observers are not
            // notified twice for the same language.
            if (selectedPosition !=lastSelectedPosition) {
                if (scroll) parentHolder.mLanguageFlagRecyclerView.smoothScrollToPosition(selectedPosition);
                lastSelectedPosition = selectedPosition;
                // The language fields and the label are updated before notifyObservers, so
                // observers read the new choice, and the full rebind afterwards shrinks the old
                // flag and enlarges the new one.
                languageSelected.setLanguageSelected(manualLanguages.get(selectedPosition).getLanguage());
                languageSelected.setLanguageName(manualLanguages.get(selectedPosition).getLanguageName());
                setShownLanguage(selectedPosition);
                languageSelected.notifyObservers();
                notifyDataSetChanged();
            }
        }
    }

    public void setShownLanguage(int selectedPosition){
        // The label shows the language name as localised by Utils, not the raw name.
        parentHolder.mLanguageLabel.setText(Utils.localizeLanguageName(context, manualLanguages.get(selectedPosition).getLanguageName()));
    };

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

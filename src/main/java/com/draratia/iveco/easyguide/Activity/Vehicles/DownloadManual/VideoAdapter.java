/*
 * Lists video tiles, each with a title and a thumbnail, and opens VideoPlayerActivity with an
 * autoplay embed address when a tile is tapped. Both the thumbnail and player addresses are built
 * at bind time by putting the video's getUrl value into fixed templates, so getUrl has to hold a
 * bare video id. When the device is online, a DownloadImageTask fetches the thumbnail in the
 * background and puts it on the row's ImageView. When offline, the row shows a play icon and a tap
 * opens an error dialog in place of the player.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Model.Video;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private ArrayList<Video> videoList;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    VideoAdapter(Context context, ArrayList<Video> videoList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.videoList = videoList;
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_video_tile, parent, false);
        return new VideoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder, int position) {
        // The VIDEO_ID token is replaced in both templates. With getUrl returning abc123, the
        // thumbnail path ends in abc123/1.jpg and the player path ends in abc123?autoplay=1.
        String videoId = "VIDEO_ID";
        String videoImageString = "https://img.youtube.com/vi/VIDEO_ID/1.jpg".replace(videoId, videoList.get(position).getUrl());
        String videoUrlString = "http://www.youtube.com/embed/VIDEO_ID?autoplay=1".replace(videoId, videoList.get(position).getUrl());
        holder.mVideoTitle.setText(videoList.get(position).getTitle());
        // A thumbnail still loading for the video this row showed before is dropped.
        if (holder.mImageTask != null) holder.mImageTask.cancel(true);
        // Connectivity is checked only at bind time, so a row keeps its online or offline
        // behaviour until it is bound again.
        if (Utils.isNetworkAvailable(context)) {
            // Every bind starts a new task, and the task writes its result into the ImageView it
            // was given once the download finishes, unless the row is bound again before.
            holder.mImageTask = new DownloadImageTask(holder.mVideoImage);
            holder.mImageTask.execute(videoImageString);
            holder.mVideoTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast needs the adapter to have been built with an Activity as its
                    // context. The "videoUrl" extra is the key VideoPlayerActivity reads.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("videoUrl", videoUrlString);
                    ((Activity) context).startActivity(intent);
                }
            });
            holder.mVideoImage.setBackgroundColor(context.getResources().getColor(R.color.black));
        } else {
            // CENTER_INSIDE keeps the play icon at its own size in place of stretching it over the
            // tile.
            holder.mVideoImage.setImageDrawable(context.getDrawable(R.drawable.ic_play));
            holder.mVideoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.mVideoTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog cannot be cancelled, so only the OK button closes it. That
                    // button's handler is empty because the button dismisses the dialog by itself.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.error))
                            .setMessage(context.getString(R.string.error_download_offline))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor.
        return videoList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        ImageView mVideoImage;
        TextView mVideoTitle;
        LinearLayout mVideoTitleLayout;
        DownloadImageTask mImageTask;

        /**
         * The tile layout found here is the view that gets its click listener in onBindViewHolder.
         */
        ViewHolder(View itemView) {
            super(itemView);
            mVideoImage = itemView.findViewById(R.id.video_image);
            mVideoTitle = itemView.findViewById(R.id.video_title);
            mVideoTitleLayout = itemView.findViewById(R.id.video_tile);
        }

        @Override
        public void onClick(View view) {
            // The click is forwarded only when a listener has been set through setClickListener.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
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

    /**
     * Downloads one bitmap off the main thread and applies it to its ImageView on the main thread
     * in onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urlDisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urlDisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (final Exception e) {
                Crashes.trackError(e, new HashMap<String, String>() {
                    {
                        put("error", "DownloadImageTask doInBackground");
                    }
                }, null);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the ImageView's bitmap, leaving only the black background set
            // in bind.
            bmImage.setImageBitmap(result);
        }
    }
}

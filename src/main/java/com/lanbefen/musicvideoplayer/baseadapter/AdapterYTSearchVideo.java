/*
 * Shows online search results in a RecyclerView, where a null entry in items stands for a loading
 * row. getItemViewType maps each entry to a row kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills only result rows with title, duration, author and thumbnail.
 * A click on a result goes through ItemHolder to itemSelectedListener. Callers edit items directly
 * and must send the change notifications themselves.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem;
import com.lanbefen.musicvideoplayer.utils.AppUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class AdapterYTSearchVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * Public and filled by callers; a null element marks where the loading spinner row goes.
     */
    public ArrayList<OnlineAudioExtractItem> items = new ArrayList<>();
    public OnSearchOnlineItemSelected itemSelectedListener;
    public OnLoadMoreListener loadMoreListener;
    public boolean hasMore = true;

    public AdapterYTSearchVideo(Context context, OnSearchOnlineItemSelected itemSelectedListener, OnLoadMoreListener loadMoreListener) {
        this.context = context;
        this.itemSelectedListener = itemSelectedListener;
        this.loadMoreListener = loadMoreListener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null gives 1 (result row) and null gives 0 (spinner). For example, [a, b, null]
        // yields types 1, 1, 0, so the spinner is the last row.
        return items.get(position) != null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_youtube_search, parent, false));
        }
        return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_loading, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Spinner rows have nothing to bind, so only ItemHolder rows are filled.
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = ((ItemHolder) holder);
            OnlineAudioExtractItem item = items.get(position);
            itemHolder.title.setText(item.title);
            // AppUtils.formatTime renders the duration, which is joined to the author with " - ".
            itemHolder.subtitle.setText(AppUtils.formatTime(item.duration) + " - " + item.author);
            Glide.with(context).load(item.thumbnailUrl).into(itemHolder.thumbnail);
            // The click passes the position captured at bind time, together with the item bound to
            // this row.
            itemHolder.itemView.setOnClickListener(l -> itemHolder.onItemClick(item, position, l));
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder{
        public TextView title, subtitle;
        public ImageView thumbnail;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_name);
            thumbnail = itemView.findViewById(R.id.imv_thumb);
            subtitle = itemView.findViewById(R.id.txt_subtitle);
        }

        public void onItemClick(OnlineAudioExtractItem song, int position, View v) {
            // With no listener set, a click does nothing.
            if(itemSelectedListener != null) itemSelectedListener.onItemSelected(song,position);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView progressIndicator;

        public ProgressViewHolder(View v) {
            super(v);
            progressIndicator = v.findViewById(R.id.av_loading);
        }
    }
    /**
     * Receives the tapped result and its adapter position.
     */
    public interface OnSearchOnlineItemSelected{
        void onItemSelected(OnlineAudioExtractItem songOnline, int position);
    }

    /**
     * Declared for callers that page in more results.
     */
    public interface OnLoadMoreListener{
        void onLoadMore();
    }
}

/*
 * Shows a Playlist that may be null; with no playlist the list is empty and getItem gives null.
 * Each bind asks the playlist whether the row is its current index and, if so, adds a playback
 * prefix to the title, sets it bold and tints the row. setPlaylist swaps the data and rebinds all
 * rows. Click and context-menu callbacks report the position the row held when it was last bound.
 */
package com.torlaro.songs.ikhits;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked. A tap plays the row's
 * track through the ItemClickListener; a long press opens the row's context menu, filled by the
 * ContextMenuListener and handled by the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * ARGB; the 0x33 alpha keeps the tint translucent over the list.
     */
    private static final int CURRENT_ROW_COLOR = 0x333F51B5;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the current-row marks follow the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        // The null check comes first, so the playbackState reads below only run when there is a
        // playlist.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        String title = item != null ? item.title : "";
        // Playing and Preparing share one prefix, Paused has another, and any other state leaves
        // the title bare.
        if (current) {
            // The current track shows whether it plays or is paused
            if ((playlist.playbackState == AudioService.PlaybackState.Playing) || (playlist.playbackState == AudioService.PlaybackState.Preparing)) {
                title = "\u25B6 " + title;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                title = "\u275A\u275A " + title;
            }
        }
        row.title.setText(title);
        // Holders are reused, so bold, visibility and background are set on every bind, not only
        // for the current row.
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        row.description.setText(description);
        // A null or empty description collapses with GONE rather than leaving a blank line.
        row.description.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        row.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);

        // Replaces the listener left by the row's previous position.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(position);
            }
        });
        // Makes the row long-clickable; the long press shows the menu through the window, which
        // hands the selection to the activity's onContextItemSelected
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    /**
     * Looks up both text views once per inflated row.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}

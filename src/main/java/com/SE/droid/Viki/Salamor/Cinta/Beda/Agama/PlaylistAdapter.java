package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the row layout the screen passes (title and
 * description), with the current track marked. A tap reports the row's position, and a long
 * press opens a context menu that the screen fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        /**
         * @param position the row's adapter position, -1 for a row no longer in the adapter
         */
        void onItemClick(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int currentRowColor;
    private Playlist playlist;

    /**
     * @param playlist the tracks to show; null shows no rows
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnCreateItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentRowColor = ContextCompat.getColor(context, R.color.playlist_current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

package com.evretec.smoke.detector.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of titles. A tap reports the row's position to the ItemClickListener, a
 * long press builds the row's context menu through the ContextMenuListener. The row of the list's
 * current item is shown activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no list or the position is out of range.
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
        return new RowHolder(inflater.inflate(R.layout.soundboard_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        RowHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.row_title);
            view.setOnClickListener(v -> itemClickListener.onItemClick(getAdapterPosition()));
            // Setting a context menu listener also makes the row long-clickable.
            view.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition()));
        }
    }
}

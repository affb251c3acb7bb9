/*
 * Binds each RecyclerView row to the track at the same index of the held playlist. getItemCount
 * and onBindViewHolder both read that playlist, so swapping it through setPlaylist redraws every
 * row. Taps and long presses are not handled here: each hands the row's position at that moment to
 * one of the two listeners.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and a mark on the current track
 * (full while it plays). A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the tapped row's adapter position, which is also the track's index in the playlist.
     */
    public interface TrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Holds the row's three views, found once when the row is inflated, so each later bind reuses
     * them.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView mark;

        TrackViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_item_title);
            description = (TextView) itemView.findViewById(R.id.track_item_description);
            mark = (ImageView) itemView.findViewById(R.id.track_item_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * When null, the list shows no rows; assigning it directly, rather than through setPlaylist,
     * does not redraw the rows.
     */
    Playlist playlist;

    PlaylistAdapter(final Context context, final TrackClickListener clickListener,
                    final TrackContextMenuListener contextMenuListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing false leaves attaching the row to RecyclerView, which adds it itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Position is below getItemCount, so the playlist is set and this item exists.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        final boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        final boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the mark's space, so current and other rows share one
        // layout.
        holder.mark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Full opacity only while Playing; any other state, such as Paused, dims the mark to 0.4.
        holder.mark.setAlpha(playlist.playerState == AudioService.PlaybackState.Playing ? 1f : 0.4f);
        holder.itemView.setSelected(current);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read at tap time, so a row that has moved since it was bound
                // reports where it is now.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v,
                                            final ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}

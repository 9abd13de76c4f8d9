/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's content come from the
 * playlist held in the adapter, and setPlaylist can swap that playlist at any time. Each holder
 * gets its tap and context-menu listeners once, when it is created. The listeners read the
 * holder's adapter position only when they fire, so the index they pass on matches the row shown
 * even after recycling or moves. Binding fills the title, description and state icon, and skips
 * any of those views the row layout lacks.
 */
package com.melsano.wannaone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description, and an icon for its
 * state (the current track shows the player's state). A tap plays the row's track; a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of a tapped row; it is not called while the row has no
     * position.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Receives the row's adapter position, so the listener can add items for that track to the
     * menu being built.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView stateIcon;
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // findViewById gives null when the row layout has no such view; onBindViewHolder
            // checks each field, so a layout may leave any of them out.
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in both length and content.
        notifyDataSetChanged();
    }

    /** The track at a row, or null for an invalid row. */
    public Object getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return null;
        }
        return playlist.getTrack(index);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder
                = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row is being removed or not yet laid out after a data
                // change, so the tap is ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem returns null for an invalid row; the title is then blank and the description
        // hidden.
        AudioItem item = (AudioItem) getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // GONE rather than INVISIBLE, so a null or empty description takes no space in the
            // row.
            holder.description.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        if (holder.stateIcon != null) {
            holder.stateIcon.setImageResource(getStateIcon(position));
        }
    }

    /**
     * Only the current row shows the player's state; e.g. while Preparing it already shows the
     * playing icon. Any other row, a null playlist or a null state gives idle.
     */
    private int getStateIcon(int position) {
        if (playlist == null || !playlist.isCurrentIndex(position) || playlist.playerState == null) {
            return R.drawable.ic_state_idle;
        }
        switch (playlist.playerState) {
            case Playing:
            case Preparing:
                return R.drawable.ic_state_playing;
            case Paused:
                return R.drawable.ic_state_paused;
            default:
                return R.drawable.ic_state_idle;
        }
    }
}

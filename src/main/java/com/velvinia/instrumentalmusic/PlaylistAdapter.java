/*
 * Shows one row per track of a playlist, inflating the given layout and filling in the title and a
 * state mark. The playlist's current index and playback state are read each time a row is bound. A
 * change to either therefore appears only after the owner calls setPlaylist or another notify
 * method. Taps and context menus go from each row's holder to the listeners, with the holder's
 * adapter position.
 */
package com.velvinia.instrumentalmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per track, in the row layout the screen gives. The playlist's
 * current row is marked (activated), with a playing or paused mark while the player is so. A tap
 * on a row and a row's context menu go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list is empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the adapter cannot tell what changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        // playlist is not null here, because a null playlist gives a count of 0 and no row is
        // bound.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing)
        {
            holder.state.setImageResource(R.drawable.row_playing);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (current && playlist.playbackState == AudioService.PlaybackState.Paused)
        {
            holder.state.setImageResource(R.drawable.row_paused);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            // Rows are recycled, so every branch sets the mark. INVISIBLE rather than GONE keeps
            // the mark's space, so titles stay aligned.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An inner class, so each holder can reach the adapter's listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        RowHolder(View row)
        {
            super(row);
            // The row layout must contain row_title and row_state views.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                // getAdapterPosition is NO_POSITION (-1) while rows are being laid out again. The
                // listener receives that value as it is, and getItem turns it into null.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (menuListener != null)
            {
                menuListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

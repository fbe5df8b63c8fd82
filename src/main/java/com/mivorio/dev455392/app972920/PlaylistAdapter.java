package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the page's row layout. The adapter binds these ids
 * of the row layout (see res/layout/audio_list_row.xml), each one optional:
 * - R.id.row_title: TextView, the track's title;
 * - R.id.row_description: TextView, the track's description (gone when empty);
 * - R.id.row_indicator: ImageView, shown on the current track only, with the play icon while
 *   the playlist plays and the pause icon otherwise.
 * A tap on a row calls ItemClickListener.onItemClick(position); a long press opens the row's
 * context menu, filled by ContextMenuListener.onCreateContextMenu(menu, position), and the
 * chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    /** Whether a downloadable track's menu offers the cache actions: the page handles them. */
    boolean cacheActions = true;

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
                addCacheItems(menu, getAdapterPosition());
            }
        }

        /**
         * Offers a downloadable track's cache actions, which the pages' onContextItemSelected
         * handles by group (11 download and play, 12 download, 13 cancel, 14 play the download,
         * 15 play, 16 pause, 17 stop, 18 restart, 19 delete), for the track's state in the
         * shared cache map; the item id is the position.
         */
        private void addCacheItems(ContextMenu menu, int position) {
            AudioItem item = getItem(position);
            if (!cacheActions || item == null || !item.isDownloadable()) {
                return;
            }
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            switch (cached.state) {
                case QUEUED:
                case DOWNLOADING:
                    menu.add(13, position, Menu.NONE, R.string.cache_cancel_download);
                    break;
                case PLAYING:
                case STREAMING:
                    menu.add(16, position, Menu.NONE, R.string.pause);
                    menu.add(17, position, Menu.NONE, R.string.stop);
                    menu.add(18, position, Menu.NONE, R.string.cache_restart);
                    break;
                case PAUSED:
                    menu.add(cached.pinned ? 14 : 15, position, Menu.NONE, R.string.play);
                    menu.add(17, position, Menu.NONE, R.string.stop);
                    menu.add(18, position, Menu.NONE, R.string.cache_restart);
                    break;
                default:
                    if (cached.pinned) {
                        menu.add(14, position, Menu.NONE, R.string.play);
                        menu.add(18, position, Menu.NONE, R.string.cache_restart);
                        menu.add(19, position, Menu.NONE, R.string.cache_delete);
                    } else {
                        menu.add(11, position, Menu.NONE, R.string.cache_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.cache_download);
                        menu.add(15, position, Menu.NONE, R.string.play);
                    }
                    break;
            }
        }
    }

    /** The playlist may be null: the list is then empty. */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            boolean empty = item.description == null || item.description.isEmpty();
            holder.description.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (holder.indicator != null) {
            boolean current = playlist.isCurrentIndex(position);
            holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            holder.indicator.setImageResource(playlist.playbackState == AudioService.PlaybackState.Playing
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        }
    }
}

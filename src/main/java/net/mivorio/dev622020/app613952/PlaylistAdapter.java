package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen's list: each shows its track's title and description and marks the
 * current track. A tap reports the row's position to the {@link ItemClickListener}, a long press
 * lets the {@link ContextMenuListener} fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {

        /**
         * @param position The tapped row, or RecyclerView.NO_POSITION (-1) when it has none.
         */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {

        /**
         * @param position The long-pressed row, or RecyclerView.NO_POSITION (-1) when it has none.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * @param rowLayoutRes The row layout, with the views row_title, row_description and
     *                     row_playing.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows playlist instead. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The item of the row at position, null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Adds a row's cache and player actions to its context menu (groups 11 to 19), each where the
     * screens' handlers act on it.
     *
     * @param cacheable   Whether the screen's cache test holds for the row's track (11, 12).
     * @param cache       The bound cache service, or null (13, 15 and 19 need it).
     * @param uri         The row's address, or null when the row has no item.
     * @param pausable    Whether the screen's pause and stop act on the row (16, 17).
     * @param playerBound Whether the player service is bound (18).
     */
    public static void addCacheItems(ContextMenu menu, int position, boolean cacheable, CacheSession cache,
                                     String uri, boolean pausable, boolean playerBound) {
        if (cacheable) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        boolean cached = uri != null && cache != null && cache.isCached(uri);
        if (uri != null && cache != null && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
        }
        menu.add(14, position, 0, R.string.play);
        if (cached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
        }
        if (pausable) {
            menu.add(16, position, 0, R.string.pause);
            menu.add(17, position, 0, R.string.stop);
        }
        if (playerBound) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = (Row) holder;
        AudioItem item = getItem(position);
        row.title.setText(item == null ? null : item.title);
        row.description.setText(item == null ? null : item.description);
        row.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    private class Row extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View playing;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            playing = view.findViewById(R.id.row_playing);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

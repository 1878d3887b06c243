package net.mivorio.dev622020.app613952;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache in memory: an entry per track URL. It is Parcelable so that it travels to
 * AudioCacheSaver and back from AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    /** Shared default instance; a service replaces it with a map of its own. */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem entry(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    /** The app's own folder on external storage, so that no permission is needed from API 19. */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.mivorio.dev622020.app613952/cache/audio").getPath();
    }

    @Override
    public boolean contains(String url) { return this.items.containsKey(url); }

    @Override
    public boolean isCached(String url) { return contains(url) && this.items.get(url).cached; }

    @Override
    public CacheItem getItem(String url) { return contains(url) ? this.items.get(url) : CacheItem.empty(); }

    @Override
    public CacheItem.CacheState getStatus(String url) { return getItem(url).state; }

    @Override
    public String getPath(String url) { return getItem(url).path; }

    @Override
    public String getTempPath(String url) {
        final String path = getPath(url);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /**
     * The file name is the last segment of the URL without query, led by the URL's hash so that
     * equal names from different folders do not meet.
     */
    @Override
    public String generatePath(String url) {
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setPosition(String url, int position) { entry(url).position = position; }

    @Override
    public void setPositionAndStatus(String url, int position, CacheItem.CacheState state) {
        setPosition(url, position);
        setStatus(url, state);
    }

    @Override
    public void setPath(String url, String path) { entry(url).path = path != null ? path : ""; }

    /** The listener hears of a state that really changes. */
    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        final CacheItem item = entry(url);
        if (item.state != status) {
            item.state = status;
            if (this.listener != null)
                this.listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) { entry(url).cached = downloaded; }

    @Override
    public void setListener(CacheListener listener) { this.listener = listener; }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Travels as its bytes, the same form AudioCacheSaver writes to the cache file. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(toBytes());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new ByteArrayInputStream(in.createByteArray()));
            }
            catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The entries in order: count, then URL, cached, state name, path and position of each. */
    final byte[] toBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
                final CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeUTF(item.path);
                out.writeInt(item.position);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The map of toBytes(); IOException or IllegalArgumentException for bytes of another kind. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.entry(in.readUTF());
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }
}

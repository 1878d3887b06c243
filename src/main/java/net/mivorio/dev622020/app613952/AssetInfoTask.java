package net.mivorio.dev622020.app613952;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the tags of an audio file packaged in the assets. Run with the asset's file descriptor,
 * which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoTask.TagListener listener) {
        super(listener);
    }

    public AssetInfoTask(Source.Callback callback) {
        super(callback);
    }

    @Override
    Map<String, String> read(AssetFileDescriptor asset) throws IOException {
        try {
            return readTags(asset);
        } finally {
            asset.close();
        }
    }
}

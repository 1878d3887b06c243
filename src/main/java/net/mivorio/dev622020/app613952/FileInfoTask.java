package net.mivorio.dev622020.app613952;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the tags of an audio file that is not an asset: run with its http(s) address or its path.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public FileInfoTask(TrackInfoTask.TagListener listener) {
        super(listener);
    }

    public FileInfoTask(Source.Callback callback) {
        super(callback);
    }

    @Override
    Map<String, String> read(String uri) throws IOException {
        return readTags(uri);
    }
}

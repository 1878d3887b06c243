package net.mivorio.dev622020.app613952;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from the status page of its server, /7.html, whose body is one
 * comma-separated line: current listeners, stream status, peak listeners, maximum listeners,
 * unique listeners, bitrate, song title. Run with the stream's address.
 */
public class HtmlLoadTask extends TrackInfoTask<String> {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Raw page and parsed status of one load, in two steps. No loader reports to it: its
     * implementations are older forms of the screens' track-info callbacks.
     */
    public interface ResultCallback {

        /** The page, with a result code; -1 and -3 are failures. */
        void onErrorMessage(String html, int resultCode);

        void onMetadata(TrackMetadata metadata);
    }

    public HtmlLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public HtmlLoadTask(Source.Callback callback) {
        super(callback);
    }

    @Override
    Map<String, String> read(String streamUrl) throws IOException {
        URL page = new URL(new URL(streamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Such servers send the page to browsers and the stream to everyone else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(page + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return parse(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static Map<String, String> parse(String html) throws IOException {
        Matcher body = BODY.matcher(html);
        String line = Html.fromHtml(body.find() ? body.group(1) : html).toString().trim();
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            throw new IOException("Not a stream status page: " + line);
        }
        String[] keys = {TrackMetadata.LISTENERS, TrackMetadata.STATUS, TrackMetadata.PEAK,
                TrackMetadata.MAX, TrackMetadata.UNIQUE, TrackMetadata.BITRATE};
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            fields.put(keys[i], String.valueOf(Integer.parseInt(values[i].trim())));
        }
        fields.put(TrackMetadata.TITLE, values[6].trim());
        return fields;
    }
}

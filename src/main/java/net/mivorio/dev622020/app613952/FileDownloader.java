package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and answers with the
 * FileDownloader broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The
 * body is written to TO_PATH + TEMP_SUFFIX and moved to TO_PATH when complete, so a file at TO_PATH
 * is always whole. A reply whose type is among UNACCEPTABLE_MIME_TYPES is refused. The CANCEL
 * action (with FROM_URI) stops the running download of that URI.
 */
public class FileDownloader extends IntentService {
    static final String TEMP_SUFFIX = ".part";
    private static final String CANCEL = "net.mivorio.dev622020.app613952.FileDownloader.action.CANCEL";
    /** URI of the download running now, and whether a cancel for it came. */
    private volatile String running;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel has to be seen here, on the main thread, while the worker is busy downloading. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
            if ((fromUri != null) && fromUri.equals(this.running))
                this.cancelled = true;
        }
        // queued all the same, so that the service stops once the last request is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
        final String toPath = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.TO_PATH");
        final String accept = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptables = intent.getStringArrayListExtra("net.mivorio.dev622020.app613952.extra.UNACCEPTABLE_MIME_TYPES");
        final File target = new File(toPath);
        final File temp = new File(toPath + TEMP_SUFFIX);
        this.cancelled = false;
        this.running = fromUri;
        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            // without OVERWRITE a file already at TO_PATH is kept as the download
            if (intent.getBooleanExtra("net.mivorio.dev622020.app613952.extra.OVERWRITE", false) || !target.exists()) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                final int code = connection.getResponseCode();
                final String type = connection.getContentType();
                final String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                if (code != HttpURLConnection.HTTP_OK)
                    error = getString(R.string.download_failed, fromUri, "HTTP " + code);
                else if ((unacceptables != null) && unacceptables.contains(mime))
                    error = getString(R.string.download_refused, fromUri, mime);
                else {
                    answer("DOWNLOADING", intent, null);
                    target.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        final byte[] buffer = new byte[8192];
                        for (int n; !(stopped = this.cancelled) && ((n = in.read(buffer)) != -1); )
                            out.write(buffer, 0, n);
                    }
                    if (!stopped && !temp.renameTo(target))
                        error = getString(R.string.download_failed, fromUri, toPath);
                }
            }
        }
        catch (IOException | RuntimeException e) {
            error = getString(R.string.download_failed, fromUri, e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
            temp.delete();
            this.running = null;
        }
        if (stopped)
            answer("CANCELLED", intent, null);
        else
            answer((error != null) ? "ERROR" : "DOWNLOADED", intent, error);
    }

    /** Broadcasts FileDownloader.broadcast.(what) with the request's FROM_URI, TO_PATH and AUTOPLAY. */
    private void answer(String what, Intent request, String message) {
        final Intent intent = new Intent("net.mivorio.dev622020.app613952.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", request.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI"));
        intent.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", request.getStringExtra("net.mivorio.dev622020.app613952.extra.TO_PATH"));
        intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", request.getBooleanExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false));
        if (message != null)
            intent.putExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}

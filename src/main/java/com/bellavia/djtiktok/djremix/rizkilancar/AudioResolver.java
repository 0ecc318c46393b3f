package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the location given to execute() into the URIs to play, off the main thread. A location
 * ending in .m3u or .pls is fetched and each stream URL in it is one result; any other location
 * is itself the one result. The listener hears each result, then an error if there was one (-1:
 * the fetch failed, -3: the playlist holds no URL), then onFinished runs; all on the main thread.
 */
public class AudioResolver extends AsyncTask<String, Void, List<AudioResult>> {

    public interface Listener {
        void onResult(AudioResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final Listener listener;
    private final Runnable onFinished;
    private String errorMessage;
    private int errorCode;

    public AudioResolver(Context context, Listener listener, Runnable onFinished) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.onFinished = onFinished;
    }

    @Override
    protected List<AudioResult> doInBackground(String... locations) {
        String location = locations[0];
        List<AudioResult> results = new ArrayList<>();
        String lowerCase = location.toLowerCase();
        if (!lowerCase.endsWith(".m3u") && !lowerCase.endsWith(".pls")) {
            results.add(new AudioResult(location));
            return results;
        }
        try {
            HttpURLConnection connection = NetworkUtils.openConnection(location, null, null, 30000, 60000);
            try {
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // a .pls entry is FileN=URL, a .m3u entry the URL itself
                    String url = line.startsWith("File") ? line.substring(line.indexOf('=') + 1) : line;
                    if (URLUtil.isNetworkUrl(url)) {
                        results.add(new AudioResult(url));
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (results.isEmpty()) {
                errorCode = -3;
                errorMessage = context.getString(R.string.no_stream_in_playlist);
            }
        } catch (IOException e) {
            errorCode = -1;
            errorMessage = e.getMessage();
        }
        return results;
    }

    @Override
    protected void onPostExecute(List<AudioResult> results) {
        for (AudioResult result : results) {
            listener.onResult(result);
        }
        if (errorCode != 0) {
            listener.onError(errorMessage, errorCode);
        }
        onFinished.run();
    }
}

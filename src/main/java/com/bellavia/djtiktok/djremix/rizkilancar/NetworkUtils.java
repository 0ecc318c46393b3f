package com.bellavia.djtiktok.djremix.rizkilancar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class NetworkUtils {

    public interface DownloadListener {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private NetworkUtils() {
    }

    /**
     * Opens an HTTP or HTTPS connection that follows redirects; acceptHeader and userAgent are
     * sent when not null. Any other kind of URL is an IOException.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis)
            throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Whether the response's content type, without parameters such as charset, is one of the
     * given types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes)
            throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentTypes.contains(contentType.trim().toLowerCase());
    }

    /**
     * Writes the response body to the file. An HTTP error status is an IOException. When the
     * listener stops the download, the partial file is deleted.
     */
    public static void download(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        listener.setTotalBytes(connection.getContentLength());
        boolean stopped = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progressBytes += count;
                stopped = listener.onProgress(progressBytes);
            }
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}

package com.evretec.smoke.detector.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP(S) GET, reporting the size and the progress to a
 * Callback, which can stop the download.
 */
final class Fetcher {

    private static final int MAX_REDIRECTS = 5;

    interface Callback {
        int getBufferSize();

        /**
         * Called after each chunk with the bytes written so far; returns true to stop.
         */
        boolean onProgress(long progressBytes);

        /**
         * The response's content length, 0 when unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private Fetcher() {
    }

    /**
     * Throws IOException for a non-2xx response or a refused content type (compared without its
     * parameters). A stopped download returns early and its partial file is deleted.
     */
    static void start(String fromUri, File toFile, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = open(new URL(fromUri), acceptHeader);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP response code " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String baseType = contentType.split(";")[0].trim();
                for (String type : unacceptableMimeTypes) {
                    if (baseType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + baseType + " for " + fromUri);
                    }
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = toFile.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            boolean stopped = false;
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (callback.onProgress(total)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * HttpURLConnection follows redirects only within one protocol, so a switch between http and
     * https is followed here.
     */
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || i >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }
}

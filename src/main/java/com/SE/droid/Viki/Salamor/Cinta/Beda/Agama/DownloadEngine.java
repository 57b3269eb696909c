package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an address to a file over HTTP. The data goes to "<target>.part" first, which is
 * renamed to the target only when the download is complete, so a failed or cancelled download
 * leaves no file behind.
 */
public class DownloadEngine {

    public interface ProgressCallback {
        /**
         * Bytes between two progress reports; asked after setTotalBytes.
         */
        int getBufferSize();

        /**
         * Returns true when the download is to stop.
         */
        boolean reportProgress(long progressBytes);

        /**
         * The length the server gives, 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Throws IOException with a message for a status other than 2xx, for a content type listed in
     * unacceptableMimeTypes (compared without parameters, ignoring case) and for any read or
     * write failure. Redirects are followed, also between http and https.
     */
    public static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";", 2)[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                    }
                }
            }

            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            long step = Math.max(1, callback.getBufferSize());

            File part = new File(target.getPath() + ".part");
            try {
                boolean cancelled = false;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    long progress = 0;
                    long reported = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        if (progress - reported >= step) {
                            reported = progress;
                            cancelled = callback.reportProgress(progress);
                        }
                    }
                    // the last, shorter step
                    if (!cancelled && progress != reported) {
                        cancelled = callback.reportProgress(progress);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to write " + target.getPath());
                    }
                }
            } finally {
                // gone after the rename; a partial file otherwise
                part.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String address, String acceptHeader) throws IOException {
        URL url = new URL(address);
        for (int redirects = 0; ; redirects++) {
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException("Not an http or https address: " + address);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = String.format(Locale.US, "HTTP %d %s for %s", code, connection.getResponseMessage(), address);
                connection.disconnect();
                throw new IOException(message);
            }
            return connection;
        }
    }
}

package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page "/7.html" of a live stream's server (same scheme, host and port as the
 * stream) and answers with its Response on the main thread. The page's body holds seven values:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * A failure first goes to onFailure with the stream address and a code, then the answer is
 * Response.empty().
 */
class MetadataFetchTask extends MetadataTask<String, Response> {
    /** The stream address cannot be turned into a status page address. */
    private static final int ERROR_BAD_ADDRESS = -1;
    /** The server could not be reached or read; asking again later may work. */
    private static final int ERROR_IO = -2;
    /** The server answered with something other than a status page. */
    private static final int ERROR_NO_STATUS_PAGE = -3;

    interface Callback {
        void onResponse(Response response);

        void onFailure(String url, int code);
    }

    private final Callback callback;
    private String failedUrl;
    private int failureCode;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Response doInBackground(String... urls) {
        failedUrl = urls[0];
        URL page;
        try {
            URL stream = new URL(urls[0]);
            if (stream.getHost().length() == 0) {
                failureCode = ERROR_BAD_ADDRESS;
                return null;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            failureCode = ERROR_BAD_ADDRESS;
            return null;
        }
        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast serves the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failureCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < 16384 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            html = out.toString("UTF-8");
        } catch (IOException e) {
            failureCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Response response = parse(html);
        if (response == null) {
            failureCode = ERROR_NO_STATUS_PAGE;
        }
        return response;
    }

    /** The Response held in a status page, or null when the page holds none. */
    static Response parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new Response(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    Html.fromHtml(values[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        if (response == null) {
            callback.onFailure(failedUrl, failureCode);
            response = Response.empty();
        }
        callback.onResponse(response);
    }
}

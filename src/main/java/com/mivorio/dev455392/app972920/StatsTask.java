package com.mivorio.dev455392.app972920;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from the status page /7.html of its server.
 * On failure the listener gets the page's HTML ("" when none came) and a code: -1 the server gives
 * no status page, -2 it could not be reached or read, -3 the page is not a status line.
 */
class StatsTask extends MetadataTask<String, ListenerStats> {
    private final ItemActionListener listener;
    private String html = "";
    private int errorCode;

    StatsTask(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        ListenerStats stats = new ListenerStats();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast servers give the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                } else {
                    html = read(connection.getInputStream());
                    errorCode = stats.parse(html);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
        }
        return errorCode == 0 ? stats : null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onLookupResult(stats);
        } else {
            listener.onLookupError(html, errorCode);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

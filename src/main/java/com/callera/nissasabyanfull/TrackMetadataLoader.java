package com.callera.nissasabyanfull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed on a live stream URL: reads the stream server's status page (/7.html at the stream's
 * host and port) into a ShoutcastInfo. The page body is "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title" (the title may hold commas),
 * wrapped in HTML. A failed fetch or an unreadable page gives null.
 */
public class TrackMetadataLoader extends TrackInfoLoader<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public TrackMetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Allows 15 s each to connect and to read; a timeout is an IOException and gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // the server answers the status page, not the stream, to a browser agent
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer but 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Tags are stripped before splitting, and the limit of 7 keeps commas inside the
            // title, e.g. "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A body with fewer than seven fields is not the status line.
            if (fields.length < 7) {
                return null;
            }
            // A numeric field that does not parse throws NumberFormatException, which is caught
            // below and gives null.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                // Frees the connection on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfoLoaded(info);
    }
}

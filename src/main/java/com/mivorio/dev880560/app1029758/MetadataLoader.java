package com.mivorio.dev880560.app1029758;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's Shoutcast status page, scheme://host:port/7.html.
 * The page's body holds seven comma-separated values: current listeners, status (1 online), peak
 * listeners, max listeners, unique listeners, bitrate and the song title, which may itself contain
 * commas. For example "3,1,12,100,2,128,Band, The - Song" gives the title "Band, The - Song".
 */
final class MetadataLoader extends InfoLoadTask<String> {

    /**
     * Receives the result on the main thread. A failed load first calls onError with the stream
     * address and a code, then onShoutcastMetadata with TrackInfo.empty().
     */
    interface DialogListener {
        void onShoutcastMetadata(TrackInfo info);

        void onError(String source, int code);
    }

    // Error codes besides the HTTP status of an answer other than 200 OK. -1 and -3 mean the
    // address does not give a status page, so the screens do not ask it again.
    static final int ERROR_NO_BODY = -1;
    /**
     * Failed connection, timeout, unreadable answer or malformed address.
     */
    static final int ERROR_NO_ANSWER = -2;
    static final int ERROR_BAD_VALUES = -3;

    /**
     * Greedy and case-insensitive: the body runs from the first opening tag to the last closing
     * tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 15000;

    private final DialogListener listener;
    private String source;
    /**
     * 0 means the load succeeded.
     */
    private int error;

    MetadataLoader(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        source = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(source);
            // Keeps the stream's scheme, host and port and replaces only the path; a port of -1
            // falls back to the scheme's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the page only to browsers, other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any non-200 status, such as 404, is reported as the code itself.
                    error = connection.getResponseCode();
                    return TrackInfo.empty();
                }
                // UTF-8 is assumed whatever the headers say.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, so the lines are joined directly.
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return TrackInfo.empty();
        }

        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error = ERROR_NO_BODY;
            return TrackInfo.empty();
        }
        // A limit of 7 leaves commas in the title; fewer than seven values counts as bad values.
        String[] values = body.group(1).split(",", 7);
        try {
            if (values.length == 7) {
                // Only the counts are trimmed: "3,1,12,100,2,128, Song" gives the title " Song".
                return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
            }
        } catch (NumberFormatException e) {
            // Counts that are not numbers: not a status page either
        }
        error = ERROR_BAD_VALUES;
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onError always comes before onShoutcastMetadata, as DialogListener states. Neither is
        // called for a cancelled task.
        if (error != 0) {
            listener.onError(source, error);
        }
        listener.onShoutcastMetadata(info);
    }
}

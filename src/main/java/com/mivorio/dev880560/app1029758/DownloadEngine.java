/*
 * Streams an HTTP response body into a file. Non-2xx answers and refused content types throw.
 * Otherwise the callback learns the total size and is called at byte intervals and once at the
 * end, and a true answer stops the copy and deletes the partial file. The connection is
 * disconnected on every path.
 */
package com.mivorio.dev880560.app1029758;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL to a file over HttpURLConnection, reporting progress as it goes.
 */
final class DownloadEngine {

    interface ProgressCallback {
        /** Bytes read between two progress reports. */
        int getReportInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private DownloadEngine() {
    }

    static void download(String uri, File to, String accept, Collection<String> refusedMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 to 299 pass, while 304 gives 3 and
            // throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && refusedMimeTypes != null) {
                // Parameters are cut off and the comparison ignores case, so "Text/HTML;
                // charset=utf-8" matches a refused "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : refusedMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // Content-Length is passed before any bytes are read, and is -1 when the server does
            // not send it.
            callback.setTotalBytes(connection.getContentLengthLong());
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            long nextReport = callback.getReportInterval();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (bytesRead >= nextReport) {
                        // The next report counts from the actual total, not the old threshold:
                        // with interval 1000 and reads ending at 1200, the next report comes at or
                        // past 2200.
                        nextReport = bytesRead + callback.getReportInterval();
                        if (callback.onProgress(bytesRead)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A final report carries the full count unless the loop already stopped, and its
                // answer can still discard the file.
                if (!stopped) {
                    stopped = callback.onProgress(bytesRead);
                }
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

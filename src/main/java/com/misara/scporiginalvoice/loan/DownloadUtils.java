/*
 * Downloads a URL through HttpURLConnection into a ".tmp" file beside the destination, after
 * checking the status code and MIME type. Bytes are streamed while the listener is told the total
 * size and progress, and the listener may stop the transfer. A finished, unstopped transfer
 * replaces the destination; every other outcome leaves it as it was.
 */
package com.misara.scporiginalvoice.loan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP or HTTPS.
 */
public final class DownloadUtils {

    public interface DownloadListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download.
         */
        boolean publishProgress(long totalBytesDownloaded);
    }

    private DownloadUtils() {
    }

    /**
     * Writes to a temporary file beside destFile and moves it there when complete, so a stopped
     * or failed transfer leaves no partial file at destFile.
     *
     * @throws IOException on a failed transfer, an answer other than 2xx or a refused MIME type.
     */
    public static void download(String fromUri, File destFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        final File tempFile = new File(destFile.getPath() + ".tmp");
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters is compared, case-insensitively, so
                // "text/html; charset=UTF-8" is checked as "text/html".
                final String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int, and
            // that value is passed on unchanged.
            listener.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            long total = 0;
            long lastPublished = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Progress is published once at least a chunk has arrived since the last call.
                    // With a 10000-byte chunk and full 8192-byte reads, calls come at 16384 and
                    // 32768, since 8192 and 24576 fall short of a chunk past the previous mark.
                    if (total - lastPublished >= listener.getChunkSize()) {
                        lastPublished = total;
                        stopped = listener.publishProgress(total);
                    }
                }
            }
            // One last call reports a tail shorter than a chunk, unless the previous call already
            // covered the full total.
            if (!stopped && lastPublished != total) stopped = listener.publishProgress(total);
            // A stopped download skips the move, so destFile stays untouched and the temp file is
            // removed below.
            if (!stopped && (destFile.exists() && !destFile.delete() || !tempFile.renameTo(destFile))) {
                throw new IOException("Unable to write " + destFile);
            }
        } finally {
            // After a successful rename the temp file is gone, so this only clears what a stopped
            // or failed transfer left.
            tempFile.delete();
            connection.disconnect();
        }
    }
}

package com.dranetor.sholawatnissasabyan;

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
 * Downloads a URL over HTTP(S) into a file in chunks, refusing unacceptable content types and
 * reporting progress to a listener after each chunk
 */
final class Downloader {

    interface Listener {
        void setTotalBytes(long totalBytes);

        int computeChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);

            // Parameters such as "; charset=utf-8" are not part of the MIME type.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[listener.computeChunkSize()];
            long progressBytes = 0;
            boolean finished = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int count;
                while ((count = readChunk(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (listener.onProgress(progressBytes))
                        break;
                }
                finished = count == 0;
            } finally {
                // A download stopped by its listener or ended by an error leaves no partial file.
                if (!finished)
                    to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Fills the buffer unless the stream ends first; returns the number of bytes read. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1)
            filled += count;
        return filled;
    }
}

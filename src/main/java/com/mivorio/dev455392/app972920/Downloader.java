package com.mivorio.dev455392.app972920;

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
 * Fetches a URL into a file over HTTP. The body goes to a ".part" file beside the target, which
 * becomes the target only when the whole body has arrived, so an error or a cancel leaves no
 * partial file at the target.
 */
public final class Downloader {

    public interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private Downloader() {
    }

    /**
     * Returns true when the file is complete, false when the listener stopped the download.
     * Throws IOException on a failed request, a refused MIME type or a write error.
     */
    public static boolean download(String url, File target, String acceptHeader,
                                   Collection<String> unacceptableMimes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimes != null) {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + ": " + url);
                }
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    long total = connection.getContentLength();
                    listener.setTotalBytes(total);
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long nextProgress = listener.getChunkSize();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes >= nextProgress) {
                            if (listener.onProgress(bytes)) {
                                return false;
                            }
                            nextProgress = bytes + listener.getChunkSize();
                        }
                    }
                    if (total > 0 && bytes < total) {
                        throw new IOException("Connection closed after " + bytes + " of " + total + " bytes: " + url);
                    }
                    if (listener.onProgress(bytes)) {
                        return false;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}

package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads a file over HTTP(S), reporting the progress as percentage and as detail message, for example
 * "12.5 MB of 190.3 MB". A connection that breaks off is resumed where it stopped, as long as the server
 * accepts range requests and no more than the given number of connections has been used.
 */
public class Downloader implements AutoCloseable {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final int connectionCount;
    private final ProgressInterface progress;
    private final HttpRequestHandler requestHandler = new HttpRequestHandler(1);

    private String url;
    private volatile HttpConnection connection;
    private volatile boolean canceled;
    private long position;

    public Downloader(int connectionCount, @NotNull ProgressInterface progress) {
        this.connectionCount = Math.max(1, connectionCount);
        this.progress = progress;
    }

    /**
     * Sends the request. Fails if the server does not answer with a 2xx status.
     */
    @NotNull
    public Downloader connect(@NotNull String url) throws IOException {
        this.url = url;
        connection = open(0);
        return this;
    }

    /**
     * Writes the body to the target file.
     *
     * @param size the expected size, or -1 to take it from the response
     * @param resume keep what the target file already holds and download only the rest
     */
    public void download(@NotNull File target, long size, boolean resume) throws IOException, UserCanceledException {
        if (connection == null) {
            throw new IllegalStateException("not connected");
        }
        position = 0;
        if (resume && target.isFile() && target.length() > 0) {
            connection.disconnect();
            connection = open(target.length());
            if (connection.getResponseCode() == 206) {
                position = target.length();
            }
        }
        long contentLength = connection.getContentLength();
        long total = size >= 0 ? size : (contentLength >= 0 ? position + contentLength : -1);
        int usedConnections = 1;
        try (OutputStream out = new FileOutputStream(target, position > 0)) {
            while (true) {
                try (InputStream in = connection.getInputStream()) {
                    copy(in, out, total);
                    break;
                } catch (IOException e) {
                    if (canceled) {
                        throw new UserCanceledException();
                    }
                    if (usedConnections >= connectionCount || (total >= 0 && position >= total)) {
                        throw e;
                    }
                    usedConnections++;
                    connection.disconnect();
                    connection = open(position);
                    if (connection.getResponseCode() != 206) {
                        // the server ignores the range, so the download cannot be continued
                        throw e;
                    }
                }
            }
        }
        if (canceled) {
            throw new UserCanceledException();
        }
        if (total >= 0 && position < total) {
            throw new IOException("Download of " + url + " is incomplete: " + position + " of " + total + " bytes");
        }
    }

    /**
     * Stops a running download, which then throws {@link UserCanceledException}. May be called from any thread.
     */
    public void cancel() {
        canceled = true;
        HttpConnection currentConnection = connection;
        if (currentConnection != null) {
            currentConnection.disconnect();
        }
    }

    @Override
    public void close() {
        requestHandler.close();
    }

    private HttpConnection open(long offset) throws IOException {
        HttpConnection newConnection = requestHandler.connect(url, c -> {
            if (offset > 0) {
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }
        });
        int responseCode = newConnection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            newConnection.disconnect();
            throw new IOException("Download of " + url + " failed with HTTP status " + responseCode);
        }
        return newConnection;
    }

    private void copy(InputStream in, OutputStream out, long total) throws IOException, UserCanceledException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long lastReported = -1;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            if (canceled) {
                throw new UserCanceledException();
            }
            out.write(buffer, 0, read);
            position += read;
            // reported once per percent, or once per megabyte while the total is unknown
            long step = total > 0 ? position * 100 / total : position >> 20;
            if (step != lastReported) {
                lastReported = step;
                if (total > 0) {
                    progress.setPercentCompleted((int)step);
                    progress.setDetailMessage(formatSize(position) + " of " + formatSize(total));
                } else {
                    progress.setDetailMessage(formatSize(position));
                }
            }
        }
    }

    private static String formatSize(long bytes) {
        return String.format(Locale.ENGLISH, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}

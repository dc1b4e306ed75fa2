package com.install4j.runtime.installer.helper.content;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens HTTP(S) connections, trying each one up to the given number of attempts; closing the handler
 * disconnects every connection it opened.
 * <p>
 * The system property {@value #BASE_URL_PROPERTY} sends all requests, downloads included, to another
 * server: with the value "http://localhost:8000", "https://api.example.org/v3/x?a=1" is requested as
 * "http://localhost:8000/api.example.org/v3/x?a=1". URLs that already start with the value are left alone.
 */
public class HttpRequestHandler implements Closeable {
    public static final String BASE_URL_PROPERTY = "install4j.httpBaseUrl";

    private static final int TIMEOUT_MILLIS = 30000;

    private final int attempts;
    private final List<HttpConnection> connections = new ArrayList<>();

    public HttpRequestHandler(int attempts) {
        this.attempts = Math.max(1, attempts);
    }

    /**
     * Opens a connection to the URL. The preparer is called before the request is sent, so it can set
     * request headers. Failures to connect are retried; HTTP error statuses are not.
     */
    @NotNull
    public HttpConnection connect(@NotNull String url, @Nullable ConnectionPreparer preparer) throws IOException {
        IOException failure = null;
        for (int i = 0; i < attempts; i++) {
            HttpURLConnection urlConnection = (HttpURLConnection)new URL(resolveUrl(url)).openConnection();
            urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(TIMEOUT_MILLIS);
            HttpConnection connection = createConnection(urlConnection);
            if (preparer != null) {
                preparer.prepare(connection);
            }
            try {
                urlConnection.connect();
            } catch (IOException e) {
                failure = e;
                continue;
            }
            synchronized (connections) {
                connections.add(connection);
            }
            return connection;
        }
        throw failure;
    }

    @NotNull
    protected HttpConnection createConnection(@NotNull HttpURLConnection urlConnection) {
        return new HttpConnection(urlConnection, false);
    }

    /**
     * Applies {@value #BASE_URL_PROPERTY} to a URL.
     */
    @NotNull
    public static String resolveUrl(@NotNull String url) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, "");
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        int schemeEnd = url.indexOf("://");
        if (baseUrl.isEmpty() || url.startsWith(baseUrl) || schemeEnd < 0) {
            return url;
        }
        return baseUrl + "/" + url.substring(schemeEnd + 3);
    }

    @Override
    public void close() {
        synchronized (connections) {
            connections.forEach(HttpConnection::disconnect);
            connections.clear();
        }
    }

    public interface ConnectionPreparer {
        void prepare(@NotNull HttpConnection connection) throws IOException;
    }
}

package com.install4j.runtime.installer.helper.content;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP connection opened by {@link HttpRequestHandler}: request headers can be set until the handler
 * sends the request, then status, headers and body are read.
 */
public class HttpConnection {
    private final HttpURLConnection connection;
    private final boolean readErrors;

    HttpConnection(HttpURLConnection connection, boolean readErrors) {
        this.connection = connection;
        this.readErrors = readErrors;
    }

    public void setRequestProperty(@NotNull String key, @NotNull String value) {
        connection.setRequestProperty(key, value);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * The response headers; names are matched without regard to case.
     */
    @NotNull
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        connection.getHeaderFields().forEach((name, values) -> {
            // the status line is listed under the null key
            if (name != null) {
                headerFields.put(name, values);
            }
        });
        return Collections.unmodifiableMap(headerFields);
    }

    /**
     * The length of the body, or -1 if the server did not send it.
     */
    public long getContentLength() {
        return connection.getContentLengthLong();
    }

    /**
     * The response body. For an error status this throws (a FileNotFoundException for 404 and 410), unless
     * the handler reads errors, in which case the error body is returned; null if there is none.
     */
    public InputStream getInputStream() throws IOException {
        if (readErrors && connection.getResponseCode() >= 400) {
            return connection.getErrorStream();
        }
        return connection.getInputStream();
    }

    /**
     * Reads status, headers and the whole body as text.
     */
    @NotNull
    public TextRequestHandler.TextResponse getTextResponse() throws IOException {
        int responseCode = getResponseCode();
        String text = null;
        try (InputStream inputStream = getInputStream()) {
            if (inputStream != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                inputStream.transferTo(bytes);
                text = bytes.toString(getCharset());
            }
        }
        return new TextRequestHandler.TextResponse(responseCode, getHeaderFields(), text);
    }

    public void disconnect() {
        connection.disconnect();
    }

    private Charset getCharset() {
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String parameter : contentType.split(";")) {
                String[] keyValue = parameter.trim().split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equalsIgnoreCase("charset")) {
                    try {
                        return Charset.forName(keyValue[1].replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}

package com.install4j.runtime.installer.helper.content;

import org.jetbrains.annotations.NotNull;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Connections for text requests, whose responses are read with {@link HttpConnection#getTextResponse()}.
 */
public class TextRequestHandler extends HttpRequestHandler {
    private boolean readErrors;

    public TextRequestHandler(int attempts) {
        super(attempts);
    }

    /**
     * Whether responses with an error status deliver their body instead of throwing when read.
     */
    public void setReadErrors(boolean readErrors) {
        this.readErrors = readErrors;
    }

    @NotNull
    @Override
    protected HttpConnection createConnection(@NotNull HttpURLConnection urlConnection) {
        return new HttpConnection(urlConnection, readErrors);
    }

    public static class TextResponse {
        private final int responseCode;
        private final Map<String, List<String>> headerFields;
        private final String text;

        public TextResponse(int responseCode, @NotNull Map<String, List<String>> headerFields, String text) {
            this.responseCode = responseCode;
            this.headerFields = headerFields;
            this.text = text;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /**
         * Names are matched without regard to case.
         */
        @NotNull
        public Map<String, List<String>> getHeaderFields() {
            return headerFields;
        }

        /**
         * The body, or null if the response had none.
         */
        public String getText() {
            return text;
        }

        public boolean isSuccess() {
            return responseCode >= 200 && responseCode < 300;
        }
    }
}

/*
 * Turns a ';'-separated server list into URLs and fetches an RFC 3161 time stamp token over a
 * signature value. requestTimestamp builds one request, then posts its encoded bytes with post to
 * each server in list order, round after round, until a response validates and carries a token.
 * The fields are set once in the constructor, so one context can serve several signatures.
 */
package com.install4j.codesign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.jetbrains.annotations.Nullable;

/**
 * RFC 3161 time stamping for signatures: the servers to ask, separated by ';', how long to wait
 * for each and how many rounds to try them. Without servers, signatures get no time stamp.
 */
public class SigningContext {
    private final String urls;
    private final int timeoutSeconds;
    private final int attempts;

    public SigningContext(@Nullable String urls, int timeoutSeconds, int attempts) {
        this.urls = urls;
        this.timeoutSeconds = timeoutSeconds;
        this.attempts = attempts;
    }

    public boolean isTimestamping() {
        // A null, empty or whitespace-only list means no time stamping, and getUrls then returns
        // an empty list.
        return urls != null && !urls.trim().isEmpty();
    }

    public List<URL> getUrls() throws MalformedURLException {
        List<URL> result = new ArrayList<>();
        if (isTimestamping()) {
            // Blank pieces are skipped, so "a;;b;" gives two URLs; a malformed piece throws
            // MalformedURLException.
            for (String url : urls.split(";")) {
                if (!url.trim().isEmpty()) {
                    result.add(new URL(url.trim()));
                }
            }
        }
        return result;
    }

    /**
     * Asks the servers in order for a token over the digest of signature, the value of a signer
     * info. Each round tries every server once; the last failure is reported when all rounds fail.
     */
    public TimeStampToken requestTimestamp(byte[] signature, CodeSigningOptions digest) throws IOException {
        TimeStampRequest request;
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            byte[] imprint = MessageDigest.getInstance(digest.getAlgorithm()).digest(signature);
            // The imprint is the digest of the signature value, and the algorithm identifier comes
            // from the same algorithm name; a 64-bit random nonce ties the response to this
            // request.
            request = generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithm()), imprint, new BigInteger(64, new SecureRandom()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Encoded once, so every server in every round gets the same request with the same nonce.
        byte[] requestBytes = request.getEncoded();
        Exception lastFailure = null;
        // There is at least one round, so attempts of 0 still try each server once; with attempts
        // 3 and two servers, up to six posts are made. getUrls runs outside the try, so a
        // malformed URL ends the method at once.
        for (int attempt = 0; attempt < Math.max(attempts, 1); attempt++) {
            for (URL url : getUrls()) {
                try {
                    TimeStampResponse response = new TimeStampResponse(post(url, requestBytes));
                    // validate throws TSPException when the response does not match the request;
                    // like an IO failure, it is only recorded and the next server is tried.
                    response.validate(request);
                    TimeStampToken token = response.getTimeStampToken();
                    if (token == null) {
                        throw new IOException("the time stamp server " + url + " refused the request: " + response.getStatusString());
                    }
                    return token;
                } catch (IOException | TSPException e) {
                    lastFailure = e;
                }
            }
        }
        // With no servers, lastFailure stays null and the message says "no server".
        throw new IOException("Could not get a time stamp from " + urls + ": " + (lastFailure == null ? "no server" : lastFailure.getMessage()), lastFailure);
    }

    private byte[] post(URL url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Seconds become milliseconds for both connecting and reading; 0 means no timeout for
        // HttpURLConnection.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Any status other than 200 counts as a failure of this server.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("the time stamp server " + url + " answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            in.transferTo(result);
            return result.toByteArray();
        }
    }
}

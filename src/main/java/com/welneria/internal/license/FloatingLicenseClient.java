package com.welneria.internal.license;

import com.google.common.net.HostAndPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks floating licences out from a licence server and back in. The server is given as
 * "host" or "host:port". One request per connection, each a line of text:
 * <pre>
 *   CHECKOUT productId majorVersion editionValue context   answered by   OK serialKey | DENIED
 *   CHECKIN productId majorVersion context                 answered by   OK
 * </pre>
 * The context is URL-encoded. The serial key a server hands out is verified like one typed in, so
 * a server cannot grant more than its keys allow.
 */
public final class FloatingLicenseClient {
    public static final int DEFAULT_PORT = 11862;
    private static final int TIMEOUT_MILLIS = 10000;

    private static final List<String[]> leases = new ArrayList<>();

    private FloatingLicenseClient() {
    }

    /**
     * Returns the serial key the server hands out, or null if it has none to give.
     */
    public static String checkOut(String server, String productId, String majorVersion, int editionValue, String context) throws IOException {
        String encodedContext = encode(context);
        String answer = request(server, "CHECKOUT " + productId + " " + majorVersion + " " + editionValue + " " + encodedContext);
        if (answer.equals("DENIED")) {
            return null;
        }
        if (!answer.startsWith("OK ") || answer.length() == 3) {
            throw new IOException("unexpected answer from " + server + ": " + answer);
        }
        synchronized (leases) {
            leases.add(new String[]{server, productId, majorVersion, encodedContext});
        }
        return answer.substring(3).trim();
    }

    /**
     * Gives back every licence this process checked out. A server that cannot be reached is
     * skipped; it takes the licence back when the lease runs out.
     */
    public static void releaseAll() {
        List<String[]> released;
        synchronized (leases) {
            released = new ArrayList<>(leases);
            leases.clear();
        }
        for (String[] lease : released) {
            try {
                request(lease[0], "CHECKIN " + lease[1] + " " + lease[2] + " " + lease[3]);
            } catch (IOException ignored) {
            }
        }
    }

    private static String request(String server, String line) throws IOException {
        HostAndPort address;
        try {
            address = HostAndPort.fromString(server.trim()).withDefaultPort(DEFAULT_PORT);
        } catch (IllegalArgumentException e) {
            throw new IOException("not a server address: " + server, e);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(line + "\n");
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String answer = reader.readLine();
            if (answer == null) {
                throw new IOException(server + " closed the connection without an answer");
            }
            return answer.trim();
        }
    }

    private static String encode(String context) {
        return context == null || context.isEmpty() ? "-" : URLEncoder.encode(context, StandardCharsets.UTF_8);
    }
}

package com.welneria.internal.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Drains the output of a started process into a buffer.
 */
public final class ProcessOutputReader {
    private ProcessOutputReader() {
    }

    /**
     * Reads standard output and standard error until both end, which is normally when the process
     * exits. Error output is read on a second thread so a process cannot block on a full pipe; with
     * redirectErrorStream(true) it is already part of standard output. Both go into the one buffer
     * in the order they arrive.
     *
     * @param echo also print everything read to System.out
     */
    public static void readOutput(Process process, StringBuffer output, boolean echo) throws IOException {
        read(process, output, echo);
    }

    public static void read(Process process, StringBuffer output, boolean echo) throws IOException {
        Thread errorReader = new Thread(() -> {
            try {
                drain(process.getErrorStream(), output, echo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "process error reader");
        errorReader.setDaemon(true);
        errorReader.start();
        drain(process.getInputStream(), output, echo);
        try {
            errorReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void drain(InputStream in, StringBuffer output, boolean echo) throws IOException {
        try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                output.append(buffer, 0, len);
                if (echo) {
                    System.out.print(new String(buffer, 0, len));
                    System.out.flush();
                }
            }
        }
    }
}

package com.install4j.runtime.installer.helper.launching;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for running external processes.
 */
public class LaunchHelper {

    /**
     * Copies a process stream into a buffer until the stream ends, so the process never blocks on
     * a full pipe. Read errors end the copy; the process has usually exited then.
     */
    public static class ConsumerThread extends Thread {
        private final InputStream in;
        private final OutputStream out;

        public ConsumerThread(InputStream in, OutputStream out) {
            super("stream consumer");
            this.in = in;
            this.out = out;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            } catch (IOException e) {
                // the stream closed with the process
            }
        }
    }
}

package com.install4j.codesign.macos.blob;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A requirements set, given as complete blob bytes (magic 0xFADE0C01).
 */
public class RequirementsBlob extends Blob {
    private final byte[] bytes;

    public RequirementsBlob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(bytes);
    }
}

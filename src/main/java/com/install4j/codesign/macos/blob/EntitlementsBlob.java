package com.install4j.codesign.macos.blob;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The entitlements plist (XML) in a blob with magic 0xFADE7171.
 */
public class EntitlementsBlob extends Blob {
    private static final int MAGIC = 0xfade7171;
    private final byte[] bytes;

    public EntitlementsBlob(byte[] plist) {
        bytes = ByteBuffer.allocate(plist.length + 8).putInt(MAGIC).putInt(plist.length + 8).put(plist).array();
    }

    /**
     * The whole blob, which is also what the entitlements slot hashes.
     */
    public byte[] getBytes() {
        return bytes.clone();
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

/*
 * Gathers typed blobs and lays them out as one super blob. getSize and the index offsets are both
 * computed from each blob's getSize, so that value must match what the blob writes.
 */
package com.install4j.codesign.macos.blob;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A super blob: magic, length, count, an index of (type, offset) pairs and the blobs in the order
 * they were added.
 */
public class SuperBlobBuilder extends Blob {
    private final int magic;
    private final List<Integer> types = new ArrayList<>();
    private final List<Blob> blobs = new ArrayList<>();

    public SuperBlobBuilder(int magic) {
        this.magic = magic;
    }

    public void addBlob(int type, Blob blob) {
        types.add(type);
        blobs.add(blob);
    }

    @Override
    public int getSize() {
        // A 12-byte header plus 8 bytes per index entry; three blobs of 100, 20 and 8 bytes give
        // 36 + 128 = 164.
        int size = 12 + 8 * blobs.size();
        for (Blob blob : blobs) {
            size += blob.getSize();
        }
        return size;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(magic);
        out.writeInt(getSize());
        out.writeInt(blobs.size());
        // The first blob starts right after the index.
        int offset = 12 + 8 * blobs.size();
        for (int i = 0; i < blobs.size(); i++) {
            out.writeInt(types.get(i));
            out.writeInt(offset);
            offset += blobs.get(i).getSize();
        }
        for (Blob blob : blobs) {
            blob.write(out);
        }
    }
}

package com.install4j.codesign.macos.blob;

/**
 * Special slots of a code directory. The index is also the blob type in the super blob.
 */
public enum BlobSlot {
    INFO(1),
    REQUIERMENTS(2),
    RESOURCE_DIR(3),
    ENTITLEMENTS(5);

    private final int index;

    BlobSlot(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

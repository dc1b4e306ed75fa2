package com.install4j.runtime.installer.platform.macos.macho;

/**
 * Body of a load command that points at data in the __LINKEDIT segment, such as
 * LC_CODE_SIGNATURE: file offset and size of the data.
 */
public class LinkDataCommand {
    private final int dataOffset;
    private final int dataSize;

    public LinkDataCommand(int dataOffset, int dataSize) {
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataSize() {
        return dataSize;
    }
}

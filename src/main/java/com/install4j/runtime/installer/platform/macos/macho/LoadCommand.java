package com.install4j.runtime.installer.platform.macos.macho;

import java.nio.ByteBuffer;

/**
 * A load command of a Mach-O file: command number, total size and the bytes after those two
 * fields.
 */
public class LoadCommand {
    private final int command;
    private final int size;
    private final byte[] body;
    private final LinkDataCommand linkData;

    public LoadCommand(int command, int size, LinkDataCommand linkData) {
        this.command = command;
        this.size = size;
        this.body = new byte[size - 8];
        this.linkData = linkData;
    }

    LoadCommand(int command, int size, byte[] body) {
        this.command = command;
        this.size = size;
        this.body = body;
        this.linkData = null;
    }

    public int getCommand() {
        return command;
    }

    public int getSize() {
        return size;
    }

    /**
     * The bytes after command and size, in the byte order of the file.
     */
    ByteBuffer getBody(ByteBuffer file) {
        return ByteBuffer.wrap(body).order(file.order());
    }

    void write(ByteBuffer buffer) {
        buffer.putInt(command);
        buffer.putInt(size);
        if (linkData != null) {
            getBody(buffer).putInt(0, linkData.getDataOffset()).putInt(4, linkData.getDataSize());
        }
        buffer.put(body);
    }
}

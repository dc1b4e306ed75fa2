package com.install4j.runtime.installer.platform.macos.macho;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A thin (single architecture) Mach-O file held in memory. The header and load commands can be
 * changed and written back into the data, which can also grow, e.g. for a code signature.
 */
public class MachoFile {
    static final int MH_MAGIC = 0xfeedface;
    static final int MH_MAGIC_64 = 0xfeedfacf;
    static final int MH_CIGAM = 0xcefaedfe;
    static final int MH_CIGAM_64 = 0xcffaedfe;

    private static final int LC_SEGMENT = 0x1;
    private static final int LC_SEGMENT_64 = 0x19;
    private static final int LC_VERSION_MIN_MACOSX = 0x24;
    private static final int LC_BUILD_VERSION = 0x32;

    private ByteBuffer data;
    private int length;
    private int position;
    private final boolean is64;
    private final int headerSize;
    private final int cpuType;
    private final int cpuSubtype;
    private final int commandsEnd;
    private final List<LoadCommand> commands = new ArrayList<>();

    /**
     * Reads the Mach-O file in content from its position to its limit.
     */
    public MachoFile(ByteBuffer content) throws NoMachoException {
        data = content.slice();
        length = data.limit();
        if (length < 28) {
            throw new NoMachoException("file too short for a Mach-O header");
        }
        int magic = data.order(ByteOrder.BIG_ENDIAN).getInt(0);
        if (magic == MH_CIGAM || magic == MH_CIGAM_64) {
            data.order(ByteOrder.LITTLE_ENDIAN);
        } else if (magic != MH_MAGIC && magic != MH_MAGIC_64) {
            throw new NoMachoException("no Mach-O header");
        }
        is64 = magic == MH_MAGIC_64 || magic == MH_CIGAM_64;
        headerSize = is64 ? 32 : 28;
        cpuType = data.getInt(4);
        cpuSubtype = data.getInt(8);
        int count = data.getInt(16);
        int offset = headerSize;
        for (int i = 0; i < count; i++) {
            if (offset + 8 > length) {
                throw new NoMachoException("load commands exceed the file");
            }
            int command = data.getInt(offset);
            int size = data.getInt(offset + 4);
            if (size < 8 || offset + size > length) {
                throw new NoMachoException("bad load command size " + size);
            }
            byte[] body = new byte[size - 8];
            data.position(offset + 8);
            data.get(body);
            commands.add(new LoadCommand(command, size, body));
            offset += size;
        }
        commandsEnd = offset;
    }

    int getCpuTypeValue() {
        return cpuType;
    }

    int getCpuSubtype() {
        return cpuSubtype;
    }

    /**
     * Raises the SDK version in LC_BUILD_VERSION or LC_VERSION_MIN_MACOSX to at least the given
     * version (encoded as xxxx.yy.zz nibbles, e.g. 0x000A0E00 for 10.14).
     */
    public void setMinimumSdkVersion(int version) {
        for (LoadCommand command : commands) {
            int sdkOffset = command.getCommand() == LC_BUILD_VERSION ? 8 : command.getCommand() == LC_VERSION_MIN_MACOSX ? 4 : -1;
            if (sdkOffset >= 0) {
                ByteBuffer body = command.getBody(data);
                if (Integer.compareUnsigned(body.getInt(sdkOffset), version) < 0) {
                    body.putInt(sdkOffset, version);
                }
            }
        }
    }

    /**
     * Replaces the load command with the same command number, or appends it if there is none.
     * The commands must still fit in front of the first section.
     */
    public void appendOrReplaceLoadCommand(LoadCommand loadCommand) throws IOException {
        int index = -1;
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getCommand() == loadCommand.getCommand()) {
                index = i;
            }
        }
        if (index >= 0) {
            commands.set(index, loadCommand);
        } else {
            commands.add(loadCommand);
        }
        long end = headerSize;
        for (LoadCommand command : commands) {
            end += command.getSize();
        }
        if (end > getFirstSectionOffset()) {
            throw new IOException("no room for another load command in the Mach-O header");
        }
    }

    private long getFirstSectionOffset() {
        long first = length;
        for (LoadCommand command : commands) {
            if (command.getCommand() == LC_SEGMENT || command.getCommand() == LC_SEGMENT_64) {
                ByteBuffer body = command.getBody(data);
                int sectionCount = body.getInt(is64 ? 56 : 40);
                int sectionSize = is64 ? 80 : 68;
                int sectionOffsetField = is64 ? 48 : 40;
                for (int i = 0; i < sectionCount; i++) {
                    long offset = body.getInt((is64 ? 64 : 48) + i * sectionSize + sectionOffsetField) & 0xffffffffL;
                    if (offset > 0) {
                        first = Math.min(first, offset);
                    }
                }
            }
        }
        return first;
    }

    /**
     * Grows the file size of the __LINKEDIT segment by delta bytes and its VM size to match.
     */
    public void growLinkSegment(int delta) throws IOException {
        long pageSize = cpuType == MachoCpuType.ARM64.getIntValue() ? 0x4000 : 0x1000;
        for (LoadCommand command : commands) {
            if (command.getCommand() == LC_SEGMENT || command.getCommand() == LC_SEGMENT_64) {
                ByteBuffer body = command.getBody(data);
                byte[] name = new byte[16];
                body.get(0, name);
                if (new String(name, StandardCharsets.US_ASCII).replace("\0", "").equals("__LINKEDIT")) {
                    if (is64) {
                        long fileSize = body.getLong(40) + delta;
                        body.putLong(40, fileSize);
                        body.putLong(24, Math.max(body.getLong(24), (fileSize + pageSize - 1) / pageSize * pageSize));
                    } else {
                        long fileSize = (body.getInt(28) & 0xffffffffL) + delta;
                        body.putInt(28, (int) fileSize);
                        body.putInt(20, (int) Math.max(body.getInt(20) & 0xffffffffL, (fileSize + pageSize - 1) / pageSize * pageSize));
                    }
                    return;
                }
            }
        }
        throw new IOException("no __LINKEDIT segment");
    }

    /**
     * Writes the command count, their total size and all load commands back into the data.
     */
    public void writeHeaderAndCommands() {
        int total = 0;
        for (LoadCommand command : commands) {
            total += command.getSize();
        }
        data.limit(length);
        data.putInt(16, commands.size());
        data.putInt(20, total);
        data.position(headerSize);
        for (LoadCommand command : commands) {
            command.write(data);
        }
        while (data.position() < commandsEnd) {
            data.put((byte) 0);
        }
    }

    /**
     * Sets the file length; new bytes are zero.
     */
    public void setLength(int newLength) {
        if (newLength > data.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate(newLength).order(data.order());
            data.limit(length).position(0);
            grown.put(data);
            data = grown;
        } else {
            data.limit(data.capacity());
            for (int i = length; i < newLength; i++) {
                data.put(i, (byte) 0);
            }
        }
        length = newLength;
        data.limit(length);
    }

    public void position(int position) {
        this.position = position;
    }

    /**
     * Writes the bytes at the current position and moves past them.
     */
    public void write(byte[] bytes) {
        if (position + bytes.length > length) {
            setLength(position + bytes.length);
        }
        data.limit(length);
        data.position(position);
        data.put(bytes);
        position += bytes.length;
    }

    /**
     * The file contents from position 0 to the file length.
     */
    public ByteBuffer getData() {
        data.limit(length);
        data.position(0);
        return data;
    }

    /**
     * Thrown for data that is no thin Mach-O file.
     */
    public static class NoMachoException extends IOException {

        public NoMachoException(File file) {
            super(file + " is not a Mach-O file");
        }

        public NoMachoException(String message) {
            super(message);
        }
    }
}

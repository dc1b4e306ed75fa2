package com.install4j.runtime.installer.platform.macos.macho;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Mach-O file on disk that may be fat (universal, several architectures) or thin. The slices are
 * held in memory and write() stores them back into the file.
 */
public class FatMachoFile implements Closeable {
    private static final int FAT_MAGIC = 0xcafebabe;
    /**
     * Java class files share the fat magic; their version numbers read as a large count.
     */
    private static final int MAX_ARCHITECTURES = 20;

    private final File file;
    private final boolean writable;
    private final boolean fat;
    private final List<Architecture> architectures = new ArrayList<>();

    /**
     * Reads a thin or fat file that may be written back.
     */
    public FatMachoFile(File file) throws IOException {
        this(file, true, false);
    }

    /**
     * With create, the file's contents are ignored and a fat file without architectures is
     * started; otherwise the file is read. Only a writable instance can write.
     */
    public FatMachoFile(File file, boolean writable, boolean create) throws IOException {
        this.file = file;
        this.writable = writable;
        if (create) {
            fat = true;
            return;
        }
        ByteBuffer content = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        if (content.limit() >= 8 && content.getInt(0) == FAT_MAGIC && isArchitectureCount(content.getInt(4))) {
            fat = true;
            int count = content.getInt(4);
            for (int i = 0; i < count; i++) {
                int entry = 8 + i * 20;
                int offset = content.getInt(entry + 8);
                int size = content.getInt(entry + 12);
                if (offset < 0 || size < 0 || (long) offset + size > content.limit()) {
                    throw new MachoFile.NoMachoException("bad architecture entry in " + file);
                }
                ByteBuffer slice = content.duplicate().position(offset).limit(offset + size).slice();
                architectures.add(new Architecture(content.getInt(entry), content.getInt(entry + 4), content.getInt(entry + 16), slice));
            }
        } else {
            fat = false;
            MachoFile macho;
            try {
                macho = new MachoFile(content);
            } catch (MachoFile.NoMachoException e) {
                throw new MachoFile.NoMachoException(file);
            }
            architectures.add(new Architecture(macho.getCpuTypeValue(), macho.getCpuSubtype(), defaultAlignment(macho.getCpuTypeValue()), content));
        }
    }

    public boolean isFat() {
        return fat;
    }

    public List<Architecture> getArchitectures() {
        return Collections.unmodifiableList(architectures);
    }

    public void addArchitecture(MachoFile macho) {
        ByteBuffer source = macho.getData();
        ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source.duplicate()).flip();
        architectures.add(new Architecture(macho.getCpuTypeValue(), macho.getCpuSubtype(), defaultAlignment(macho.getCpuTypeValue()), copy));
    }

    /**
     * Writes the architectures to the file: with a fat header and aligned slices, or as the one
     * slice of a thin file.
     */
    public void write() throws IOException {
        if (!writable) {
            throw new IOException(file + " was opened read only");
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (!fat) {
                ByteBuffer data = architectures.get(0).getData();
                out.getChannel().write(data, 0);
                out.setLength(data.limit());
                return;
            }
            long offset = 8 + 20L * architectures.size();
            ByteBuffer header = ByteBuffer.allocate((int) offset);
            header.putInt(FAT_MAGIC).putInt(architectures.size());
            long[] offsets = new long[architectures.size()];
            for (int i = 0; i < architectures.size(); i++) {
                Architecture architecture = architectures.get(i);
                long alignment = 1L << architecture.align;
                offset = (offset + alignment - 1) / alignment * alignment;
                offsets[i] = offset;
                header.putInt(architecture.cpuType).putInt(architecture.cpuSubtype).putInt((int) offset)
                        .putInt(architecture.data.limit()).putInt(architecture.align);
                offset += architecture.data.limit();
            }
            header.flip();
            out.setLength(0);
            out.getChannel().write(header, 0);
            for (int i = 0; i < architectures.size(); i++) {
                ByteBuffer data = architectures.get(i).getData();
                long position = offsets[i];
                while (data.hasRemaining()) {
                    position += out.getChannel().write(data, position);
                }
            }
            out.setLength(offset);
        }
    }

    /**
     * Drops the slices held in memory.
     */
    @Override
    public void close() {
        architectures.clear();
    }

    private static boolean isArchitectureCount(int count) {
        return count > 0 && count < MAX_ARCHITECTURES;
    }

    private static int defaultAlignment(int cpuType) {
        return cpuType == MachoCpuType.ARM64.getIntValue() ? 14 : 12;
    }

    public static boolean isFatMacho(Path path) throws IOException {
        int[] header = readHeader(path);
        return header != null && header[0] == FAT_MAGIC && isArchitectureCount(header[1]);
    }

    /**
     * True for a thin Mach-O file of either byte order and for a fat file.
     */
    public static boolean isAnyMacho(Path path) throws IOException {
        int[] header = readHeader(path);
        if (header == null) {
            return false;
        }
        int magic = header[0];
        return magic == MachoFile.MH_MAGIC || magic == MachoFile.MH_MAGIC_64 || magic == MachoFile.MH_CIGAM || magic == MachoFile.MH_CIGAM_64
                || (magic == FAT_MAGIC && isArchitectureCount(header[1]));
    }

    /**
     * The cputype values of all slices, read from the headers only.
     */
    static List<Integer> readCpuTypes(Path path) throws IOException {
        List<Integer> result = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            int magic = in.readInt();
            int second = in.readInt();
            if (magic == FAT_MAGIC && isArchitectureCount(second)) {
                for (int i = 0; i < second; i++) {
                    result.add(in.readInt());
                    in.skipNBytes(16);
                }
            } else if (magic == MachoFile.MH_MAGIC || magic == MachoFile.MH_MAGIC_64) {
                result.add(second);
            } else if (magic == MachoFile.MH_CIGAM || magic == MachoFile.MH_CIGAM_64) {
                result.add(Integer.reverseBytes(second));
            }
        } catch (EOFException e) {
            // shorter than a header: no Mach-O file
        }
        return result;
    }

    /**
     * The first two big endian ints of a regular file, or null if it is shorter.
     */
    private static int[] readHeader(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = in.readNBytes(8);
            if (bytes.length < 8) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            return new int[] {buffer.getInt(0), buffer.getInt(4)};
        }
    }

    /**
     * One slice of the file.
     */
    public static class Architecture {
        private final int cpuType;
        private final int cpuSubtype;
        private final int align;
        private ByteBuffer data;

        Architecture(int cpuType, int cpuSubtype, int align, ByteBuffer data) {
            this.cpuType = cpuType;
            this.cpuSubtype = cpuSubtype;
            this.align = align;
            setData(data);
        }

        /**
         * The CPU type, or null for a type MachoCpuType does not know.
         */
        public MachoCpuType getCpuType() {
            return MachoCpuType.fromInt(cpuType);
        }

        /**
         * The slice's bytes, positioned at 0.
         */
        public ByteBuffer getData() {
            ByteBuffer result = data.duplicate();
            result.position(0);
            return result;
        }

        /**
         * Replaces the slice with the bytes from 0 to the buffer's limit.
         */
        public void setData(ByteBuffer data) {
            ByteBuffer copy = data.duplicate();
            copy.position(0);
            this.data = copy.slice();
        }
    }
}

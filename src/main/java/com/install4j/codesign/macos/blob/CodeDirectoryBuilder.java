package com.install4j.codesign.macos.blob;

import com.install4j.codesign.CodeSigningOptions;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds a code directory blob (magic 0xFADE0C02, version 0x20200): identifier, special slot
 * hashes and one hash per code page. A page size of 2^0 stands for a single page over the whole
 * code.
 */
public class CodeDirectoryBuilder extends Blob {
    private static final int MAGIC = 0xfade0c02;
    private static final int VERSION = 0x20200;
    private static final int HEADER_SIZE = 52;

    private final byte[] identifier;
    private final int pageSizeLog2;
    private final MessageDigest digest;
    private final int hashType;
    private final TreeMap<Integer, byte[]> specialSlots = new TreeMap<>();
    private final List<byte[]> codeHashes = new ArrayList<>();
    private long codeLimit;
    private int flags;

    /**
     * pageSizeLog2 is 12 for 4 KiB pages or 0 for one hash over all code. The hash algorithm comes
     * from the options.
     */
    public CodeDirectoryBuilder(String identifier, int pageSizeLog2, CodeSigningOptions options) {
        this.identifier = (identifier == null ? "" : identifier).getBytes(StandardCharsets.UTF_8);
        this.pageSizeLog2 = pageSizeLog2;
        try {
            digest = MessageDigest.getInstance(options.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        switch (options.getAlgorithm().replace("-", "").toUpperCase()) {
            case "SHA1":
                hashType = 1;
                break;
            case "SHA256":
                hashType = 2;
                break;
            case "SHA384":
                hashType = 4;
                break;
            default:
                throw new IllegalArgumentException("no code directory hash type for " + options.getAlgorithm());
        }
    }

    public void setCodeLimit(long codeLimit) {
        this.codeLimit = codeLimit;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The page size in bytes; 0 if all code is one page.
     */
    public int getPageSize() {
        return pageSizeLog2 == 0 ? 0 : 1 << pageSizeLog2;
    }

    /**
     * Hashes the remaining bytes of the buffer into the slot.
     */
    public void setSpecialSlot(BlobSlot slot, ByteBuffer data) {
        digest.reset();
        digest.update(data.duplicate());
        specialSlots.put(slot.getIndex(), digest.digest());
    }

    /**
     * Hashes the code from the buffer's position to its limit, page by page; the code limit
     * becomes the number of bytes hashed.
     */
    public void hashCodePages(ByteBuffer code) {
        ByteBuffer buffer = code.duplicate();
        codeLimit = buffer.remaining();
        codeHashes.clear();
        int pageSize = pageSizeLog2 == 0 ? Integer.MAX_VALUE : 1 << pageSizeLog2;
        while (buffer.hasRemaining()) {
            ByteBuffer page = buffer.duplicate();
            page.limit(page.position() + Math.min(pageSize, buffer.remaining()));
            digest.reset();
            digest.update(page);
            codeHashes.add(digest.digest());
            buffer.position(page.limit());
        }
    }

    /**
     * Uses a hash computed elsewhere as the single code hash over codeLimit bytes.
     */
    public void setCodeBlock(long codeLimit, byte[] hash) {
        this.codeLimit = codeLimit;
        codeHashes.clear();
        codeHashes.add(hash.clone());
    }

    private int getSpecialSlotCount() {
        return specialSlots.isEmpty() ? 0 : specialSlots.lastKey();
    }

    @Override
    public int getSize() {
        return HEADER_SIZE + identifier.length + 1 + (getSpecialSlotCount() + codeHashes.size()) * digest.getDigestLength();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        int hashSize = digest.getDigestLength();
        int identOffset = HEADER_SIZE;
        int specialCount = getSpecialSlotCount();
        int hashOffset = identOffset + identifier.length + 1 + specialCount * hashSize;
        out.writeInt(MAGIC);
        out.writeInt(getSize());
        out.writeInt(VERSION);
        out.writeInt(flags);
        out.writeInt(hashOffset);
        out.writeInt(identOffset);
        out.writeInt(specialCount);
        out.writeInt(codeHashes.size());
        out.writeInt((int) codeLimit);
        out.writeByte(hashSize);
        out.writeByte(hashType);
        out.writeByte(0);
        out.writeByte(pageSizeLog2);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.write(identifier);
        out.writeByte(0);
        // special slots are stored from the highest index down to 1, just before the code hashes
        for (int slot = specialCount; slot >= 1; slot--) {
            byte[] hash = specialSlots.get(slot);
            out.write(hash != null ? hash : new byte[hashSize]);
        }
        for (byte[] hash : codeHashes) {
            out.write(hash);
        }
    }
}

/*
 * Builds a UDIF disk image in three stages. createImage from IsoArchiveWriter stages the entries
 * and has xorriso make an HFS+ hybrid. finish picks either the whole file or the Apple_HFS
 * partition that findHfsPartition locates. writeUdif splits that byte range into 1 MiB chunks and
 * writes them, followed by a property list holding the block table, an optional signature and a
 * 512-byte trailer. Data and property list pass through the signer's stream; the signature and
 * trailer do not. All offsets in the block table and trailer count from the first byte writeUdif
 * sends to out.
 */
package com.install4j.archive.image.dmg;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.image.compression.CompressionMethod;
import com.install4j.archive.image.iso.IsoArchiveWriter;
import com.install4j.archive.signing.DigestStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a macOS disk image (UDIF, the .dmg format) holding an HFS+ volume with the entries.
 * The HFS+ volume is made by xorriso as part of an ISO 9660/HFS+ hybrid behind an Apple partition
 * map. With applePartitionMap the whole hybrid disk goes into the image, otherwise only the HFS+
 * partition. Chunks of 1 MiB are stored raw or zlib compressed. With a signer, the code signature
 * of the image lies between the property list and the trailer.
 */
public class DmgArchiveWriter extends IsoArchiveWriter {
    private static final int SECTOR = 512;
    /**
     * 2048 sectors of 512 bytes make each chunk 1 MiB.
     */
    private static final int CHUNK_SECTORS = 2048;
    /**
     * Chunk type codes stored in the block table runs; CHUNK_END marks the run that closes the
     * list.
     */
    private static final int CHUNK_RAW = 0x00000001;
    private static final int CHUNK_ZLIB = 0x80000005;
    private static final int CHUNK_END = 0xffffffff;
    /**
     * Checksum type code written at the start of each checksum record.
     */
    private static final int CHECKSUM_CRC32 = 2;

    private final OutputStream out;
    /**
     * Used both as the HFS+ serial passed to xorriso and, with its complement, as the segment ID
     * in the trailer.
     */
    private final long volumeId;
    private final boolean applePartitionMap;
    private final CompressionMethod compression;
    @Nullable
    private final DigestStreamFactory signer;

    /**
     * volumeId is the 64 bit serial number of the HFS+ volume.
     */
    public DmgArchiveWriter(OutputStream out, String volumeName, long volumeId, boolean applePartitionMap, CompressionMethod compression,
                            ProgressRange progress, Config config, Log log, @Nullable DigestStreamFactory signer) {
        super(out, volumeName, progress, config, log);
        this.out = out;
        this.volumeId = volumeId;
        this.applePartitionMap = applePartitionMap;
        this.compression = compression;
        this.signer = signer;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        File workDir = Files.createTempDirectory("dmg").toFile();
        // out is closed when finish ends, even on failure.
        try (OutputStream target = out) {
            // Staging and xorriso cover progress 0 to 0.6; the serial is formatted as 16 hex
            // digits, e.g. 255 becomes "00000000000000ff".
            File hybrid = createImage(workDir, new ProgressRange(0f, 0.6f, getProgress()), "-hfsplus", "-hfsplus-serial-no", String.format("%016x", volumeId));
            try (RandomAccessFile disk = new RandomAccessFile(hybrid, "r")) {
                if (applePartitionMap) {
                    writeUdif(disk, 0, disk.length(), "whole disk (Apple_partition_scheme : 0)", target);
                } else {
                    // Element 0 is the partition's byte offset and element 1 its byte length.
                    long[] partition = findHfsPartition(disk);
                    writeUdif(disk, partition[0], partition[1], "disk image (Apple_HFS : 0)", target);
                }
            }
        } finally {
            deleteRecursively(workDir);
        }
    }

    /**
     * Returns offset and length of the Apple_HFS partition listed in the Apple partition map at
     * the start of the disk.
     */
    private static long[] findHfsPartition(RandomAccessFile disk) throws IOException {
        disk.seek(0);
        // Block 0 must carry the partition map signature; its next two bytes give the block size,
        // read unsigned.
        if (disk.readShort() != 0x4552) {
            throw new IOException("no Apple partition map in the HFS+ image");
        }
        int blockSize = disk.readShort() & 0xffff;
        byte[] entry = new byte[blockSize];
        disk.seek(blockSize);
        disk.readFully(entry);
        // Bytes 4 to 7 of the first map entry, in block 1, give the number of map entries, which
        // fill blocks 1 to mapBlocks.
        int mapBlocks = ByteBuffer.wrap(entry).getInt(4);
        for (int i = 1; i <= mapBlocks; i++) {
            disk.seek((long) i * blockSize);
            disk.readFully(entry);
            ByteBuffer buffer = ByteBuffer.wrap(entry);
            // The 32-byte type field at offset 48 is NUL padded, so the padding is stripped before
            // comparing.
            String type = new String(entry, 48, 32, StandardCharsets.US_ASCII).replace("\0", "");
            if (buffer.getShort(0) == 0x504d && type.equals("Apple_HFS")) {
                // Start block and block count at offsets 8 and 12 are read unsigned and scaled to
                // bytes, e.g. start block 64 with 512-byte blocks gives offset 32768.
                long start = (buffer.getInt(8) & 0xffffffffL) * blockSize;
                long length = (buffer.getInt(12) & 0xffffffffL) * blockSize;
                // The length is clipped so reads never pass the end of the file.
                return new long[] {start, Math.min(length, disk.length() - start)};
            }
        }
        throw new IOException("no HFS+ partition in the image");
    }

    /**
     * Writes the bytes [start, start + length) of the disk file as UDIF image.
     */
    private void writeUdif(RandomAccessFile disk, long start, long length, String partitionName, OutputStream target) throws IOException, InterruptedException {
        // Rounds up to whole sectors: 1000 bytes give 2 sectors, and the tail of the last sector
        // is zero padded.
        long sectorCount = (length + SECTOR - 1) / SECTOR;
        // Only chunks and the property list go through the signer's stream, so only they are
        // covered by the signature.
        OutputStream dataOut = signer != null ? signer.wrap(target) : target;

        // dataChecksum covers the bytes as stored, diskChecksum the uncompressed, padded sectors.
        CRC32 dataChecksum = new CRC32();
        CRC32 diskChecksum = new CRC32();
        List<long[]> runs = new ArrayList<>();
        long offset = 0;
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        byte[] chunk = new byte[CHUNK_SECTORS * SECTOR];
        // The 10 percent plus 64 bytes of headroom lets one deflate call normally finish even on
        // incompressible data.
        byte[] compressed = new byte[chunk.length + chunk.length / 10 + 64];
        for (long sector = 0; sector < sectorCount; sector += CHUNK_SECTORS) {
            checkCanceled();
            int sectors = (int) Math.min(CHUNK_SECTORS, sectorCount - sector);
            int chunkLength = sectors * SECTOR;
            // Zeroing first keeps leftovers of the previous chunk out of the padding of a short
            // last chunk.
            Arrays.fill(chunk, (byte) 0);
            disk.seek(start + sector * SECTOR);
            // Reads only the bytes that exist, since the last chunk can end inside a sector.
            disk.readFully(chunk, 0, (int) Math.min(chunkLength, length - sector * SECTOR));
            diskChecksum.update(chunk, 0, chunkLength);
            byte[] stored = chunk;
            int storedLength = chunkLength;
            int type = CHUNK_RAW;
            if (compression == CompressionMethod.ZLIB) {
                deflater.reset();
                deflater.setInput(chunk, 0, chunkLength);
                deflater.finish();
                int compressedLength = deflater.deflate(compressed);
                // A chunk is stored compressed only if deflate finished and the result is smaller;
                // otherwise it is stored raw.
                if (deflater.finished() && compressedLength < chunkLength) {
                    stored = compressed;
                    storedLength = compressedLength;
                    type = CHUNK_ZLIB;
                }
            }
            dataOut.write(stored, 0, storedLength);
            dataChecksum.update(stored, 0, storedLength);
            // Each run is type, first sector, sector count, offset in the stored data and stored
            // length; 6145 sectors give runs at 0, 2048, 4096 and 6144, the last one 1 sector
            // long.
            runs.add(new long[] {type, sector, sectors, offset, storedLength});
            offset += storedLength;
            getLog().setProgress(null, getProgress().scale(0.6f + 0.4f * (sector + sectors) / sectorCount));
        }
        deflater.end();
        // The end run starts at sectorCount and records the total stored length as its offset.
        runs.add(new long[] {CHUNK_END, sectorCount, 0, offset, 0});

        byte[] plist = createPlist(createBlockTable(sectorCount, runs, (int) diskChecksum.getValue()), partitionName);
        dataOut.write(plist);
        // Flushed before the signature is requested, so every chunk and property list byte has
        // passed through the signer's stream.
        dataOut.flush();
        long signedLength = offset + plist.length;

        long signatureOffset = 0;
        long signatureLength = 0;
        if (signer != null) {
            byte[] signature = signer.createSignature(signedLength);
            // Written directly to target, so the signature is not part of the bytes it signs.
            target.write(signature);
            signatureOffset = signedLength;
            signatureLength = signature.length;
        }

        CRC32 masterChecksum = new CRC32();
        // The master checksum is the CRC32 of the disk CRC's four big-endian bytes.
        masterChecksum.update(ByteBuffer.allocate(4).putInt((int) diskChecksum.getValue()).array());
        ByteArrayOutputStream kolyBytes = new ByteArrayOutputStream(512);
        // The trailer adds up to 16 + 40 + 8 + 16 + 136 + 16 + 64 + 16 + 40 + 136 + 4 + 8 + 12 =
        // 512 bytes, matching the size written in its header.
        DataOutputStream koly = new DataOutputStream(kolyBytes);
        koly.writeInt(0x6b6f6c79);
        koly.writeInt(4);
        koly.writeInt(512);
        koly.writeInt(1);
        koly.writeLong(0);
        koly.writeLong(0);
        // The data fork starts at 0 and holds offset bytes, the chunks only; the two following
        // zero fields are resource fork offset and length.
        koly.writeLong(offset);
        koly.writeLong(0);
        koly.writeLong(0);
        koly.writeInt(1);
        koly.writeInt(1);
        // volumeId and its bitwise complement form the 16-byte segment ID.
        koly.writeLong(volumeId);
        koly.writeLong(~volumeId);
        writeChecksum(koly, (int) dataChecksum.getValue());
        // The property list starts right where the chunk data ends.
        koly.writeLong(offset);
        koly.writeLong(plist.length);
        koly.write(new byte[64]);
        // Both signature fields stay 0 when no signer is set.
        koly.writeLong(signatureOffset);
        koly.writeLong(signatureLength);
        koly.write(new byte[40]);
        writeChecksum(koly, (int) masterChecksum.getValue());
        koly.writeInt(1);
        koly.writeLong(sectorCount);
        koly.write(new byte[12]);
        target.write(kolyBytes.toByteArray());
    }

    private static void writeChecksum(DataOutputStream out, int crc) throws IOException {
        // Each record is 136 bytes: type, bit width 32, the CRC, then 124 zero bytes.
        out.writeInt(CHECKSUM_CRC32);
        out.writeInt(32);
        out.writeInt(crc);
        out.write(new byte[124]);
    }

    /**
     * The "mish" block table that maps the sectors of the disk to the stored chunks.
     */
    private static byte[] createBlockTable(long sectorCount, List<long[]> runs, int diskCrc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        // The header takes 64 bytes, plus the 136-byte checksum and the 4-byte run count, 204
        // bytes in all, followed by 40 bytes per run.
        table.writeInt(0x6d697368);
        table.writeInt(1);
        table.writeLong(0);
        table.writeLong(sectorCount);
        table.writeLong(0);
        // The buffer size announced in sectors is one chunk plus 8.
        table.writeInt(CHUNK_SECTORS + 8);
        table.writeInt(0);
        table.write(new byte[24]);
        writeChecksum(table, diskCrc);
        table.writeInt(runs.size());
        for (long[] run : runs) {
            table.writeInt((int) run[0]);
            // The zero int pads each run to 40 bytes before its four longs.
            table.writeInt(0);
            table.writeLong(run[1]);
            table.writeLong(run[2]);
            table.writeLong(run[3]);
            table.writeLong(run[4]);
        }
        return bytes.toByteArray();
    }

    private static byte[] createPlist(byte[] blockTable, String partitionName) {
        // The table is Base64 encoded as the single blkx entry's Data, and partitionName is used
        // as both CFName and Name.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n"
                + "<dict>\n"
                + "\t<key>resource-fork</key>\n"
                + "\t<dict>\n"
                + "\t\t<key>blkx</key>\n"
                + "\t\t<array>\n"
                + "\t\t\t<dict>\n"
                + "\t\t\t\t<key>Attributes</key>\n"
                + "\t\t\t\t<string>0x0050</string>\n"
                + "\t\t\t\t<key>CFName</key>\n"
                + "\t\t\t\t<string>" + partitionName + "</string>\n"
                + "\t\t\t\t<key>Data</key>\n"
                + "\t\t\t\t<data>" + Base64.getEncoder().encodeToString(blockTable) + "</data>\n"
                + "\t\t\t\t<key>ID</key>\n"
                + "\t\t\t\t<string>0</string>\n"
                + "\t\t\t\t<key>Name</key>\n"
                + "\t\t\t\t<string>" + partitionName + "</string>\n"
                + "\t\t\t</dict>\n"
                + "\t\t</array>\n"
                + "\t</dict>\n"
                + "</dict>\n"
                + "</plist>\n";
        return plist.getBytes(StandardCharsets.UTF_8);
    }
}

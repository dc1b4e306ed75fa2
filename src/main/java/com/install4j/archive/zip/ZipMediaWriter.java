/*
 * Packs file entries into a ZIP archive through Commons Compress, either into a file or into a
 * caller-supplied stream. Entries are only collected by addEntry during the build. Nothing reaches
 * the stream until finish(), which writes every collected entry in order and then closes the ZIP.
 * When the inherited digest is set, a hex digest is recorded per entry path while its data is
 * copied; directories and file-less entries get an empty string. getDigests exposes that map
 * afterwards.
 */
package com.install4j.archive.zip;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.ArchiveListener;
import com.install4j.jdkdownload.launcher.Messages;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.FileEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipMediaWriter extends BaseArchiveWriter {
    /**
     * Single output stream shared by all writes; finish() closes it, so the writer cannot be
     * reused after finishing.
     */
    private ZipArchiveOutputStream zip;

    private static final int BUFFER_SIZE = 16384;
    /**
     * Maps entry path to a lowercase or uppercase hex digest as produced by toHex, or to an empty
     * string for directories; filled only while finish() runs.
     */
    private Map<String, String> digests = new HashMap<String, String>();

    /**
     * Delegates with bufferedInput false.
     */
    public ZipMediaWriter(File target, int method, int compressionLevel, ArchiveWriter.Config config, ArchiveListener archiveListener, ProgressRange progress) throws IOException {
        this(target, method, compressionLevel, config, archiveListener, progress, false);
    }

    /**
     * The method value is passed straight to setMethod, so it must be one Commons Compress
     * accepts, such as STORED or DEFLATED. UTF-8 encoding makes non-ASCII entry names round-trip.
     */
    public ZipMediaWriter(File target, int method, int compressionLevel, ArchiveWriter.Config config, ArchiveListener archiveListener, ProgressRange progress, boolean bufferedInput) throws IOException {
        super(progress, config, archiveListener, bufferedInput);
        zip = new ZipArchiveOutputStream(target);
        zip.setMethod(method);
        zip.setLevel(compressionLevel);
        zip.setEncoding("UTF-8");
    }

    /**
     * Stream variant always uses DEFLATED, whatever the other constructors allow.
     */
    public ZipMediaWriter(OutputStream out, int compressionLevel, ArchiveWriter.Config config, ArchiveListener archiveListener, ProgressRange progress) throws IOException {
        super(progress, config, archiveListener, false);
        zip = new ZipArchiveOutputStream(out);
        zip.setMethod(ZipArchiveOutputStream.DEFLATED);
        zip.setLevel(compressionLevel);
        zip.setEncoding("UTF-8");
    }

    /**
     * Copies exactly the file's current length in chunks of at most BUFFER_SIZE, reporting each
     * chunk to progress. For example, a 40000-byte file is read as 16384, 16384, then 7232 bytes.
     */
    private void writeEntryData(FileEntry fileEntry, OutputStream out) throws IOException, InterruptedException {
        if (fileEntry.getFile() == null || fileEntry.getFile().isDirectory()) {
            // directories and entries without a file get an empty digest
            if (digest!=null) {
                digests.put(fileEntry.getPath(), "");
            }
            return;
        }

        // The input goes through wrapInput, so any per-entry processing the base class adds
        // applies before the bytes reach the ZIP.
        try (InputStream in = wrapInput(new BufferedInputStream(new FileInputStream(fileEntry.getFile())));) {
            long toCopy = fileEntry.getFile().length();
            byte[] buf = new byte[BUFFER_SIZE];
            while (toCopy > 0) {
                int len = in.read(buf, 0, (int) Math.min(toCopy, buf.length));
                out.write(buf, 0, len);
                toCopy -= len;
                addProgress(len);
            }
        }
        // Runs only after the whole file is copied, so the digest covers the full contents.
        recordDigest(fileEntry);
    }

    /**
     * Records the digest only when the inherited digest exists, keyed by the entry path; calling
     * digest() also resets it for the next entry.
     */
    @Override
    protected void recordDigest(FileEntry fileEntry) {
        if (digest!=null) {
            digests.put(fileEntry.getPath(), toHex(digest.digest()));
        }
    }

    public Map<String, String> getDigests() {
        return digests;
    }

    /**
     * Rejects anything that is not a FileEntry up front, because the write, size and name methods
     * all cast entries to FileEntry.
     */
    @Override
    public boolean addEntry(ArchiveEntry archiveEntry) throws IOException, InterruptedException {
        if (!(archiveEntry instanceof FileEntry)) {
            throw new IllegalArgumentException("only regular entries allowed.");
        }
        return super.addEntry(archiveEntry);
    }

    /**
     * Entries whose file is null or no longer exists are skipped silently. They still count in
     * getEntryCount, but they produce no ZIP entry and no digest.
     */
    private void writeEntry(ArchiveEntry entry) throws IOException, InterruptedException {
        try {
            FileEntry e = (FileEntry) entry;
            verbose("Writing " + Messages.path(entry.toString()));
            File file = e.getFile();

            if (file == null || !file.exists()) {
                return;
            }

            ZipArchiveEntry zipArchiveEntry = createZipEntry(e);

            zip.putArchiveEntry(zipArchiveEntry);

            writeEntryData(e, zip);

            zip.closeArchiveEntry();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the ZIP header for one entry. A directory needs a trailing slash so readers treat it
     * as a directory: "bin" becomes "bin/".
     */
    private ZipArchiveEntry createZipEntry(FileEntry e) {
        File file = e.getFile();
        String name = e.getPath();

        if (file.isDirectory() && !name.endsWith("/")) {
            name += "/";
        }
        ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(name);
        // The offset is subtracted from the time. At UTC+1 the offset is 3600000 ms, so the stored
        // time is one hour earlier than the file's time.
        long time = getModificationTime(file);
        // shift the time by the local time zone offset
        zipArchiveEntry.setTime(time - TimeZone.getDefault().getOffset(time));
        // Octal 0777 grants read, write and execute to owner, group and others on every entry.
        zipArchiveEntry.setUnixMode(0777);
        if (file.isDirectory()) {
            // STORED entries need size and CRC set before putArchiveEntry when the output is not
            // seekable. Directories have no data, so both are zero.
            zipArchiveEntry.setMethod(ZipArchiveOutputStream.STORED);
            zipArchiveEntry.setSize(0L);
            zipArchiveEntry.setCrc(0L);
        }
        return zipArchiveEntry;
    }

    /**
     * The try-with-resources closes the ZIP even if writing an entry fails, which writes the
     * central directory of whatever was written so far.
     */
    @Override
    public void finish() throws IOException, InterruptedException {
        try (ZipArchiveOutputStream finalZip = zip) {
            List<ArchiveEntry> entries = getEntries();
            for (ArchiveEntry entry : entries) {
                writeEntry(entry);
            }
        }
    }

    /**
     * Counts collected entries, including ones whose files are missing and will be skipped when
     * written.
     */
    public int getEntryCount() {
        return getEntries().size();
    }

    /**
     * Sums the lengths of regular files only, so directories and missing files add zero.
     */
    public long getTotalSize() {
        List<ArchiveEntry> entries = getEntries();
        long res = 0;
        for (ArchiveEntry e: entries) {
            File file = ((FileEntry) e).getFile();
            if (file != null && file.isFile()) {
                res += file.length();
            }
        }
        return res;
    }

    /**
     * Returns the file names of existing entries joined by commas, with no leading comma; returns
     * an empty string when none exist.
     */
    public String getEntryNames() {
        StringBuilder sb = new StringBuilder();
        List<ArchiveEntry> entries = getEntries();
        for (Iterator<ArchiveEntry> iterator =  entries.iterator(); iterator.hasNext(); ) {
            FileEntry fileEntry = (FileEntry) iterator.next();
            File file = fileEntry.getFile();
            if (file == null || !file.exists()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(fileEntry.getFileName());
        }
        return sb.toString();
    }


    /**
     * Creates or extends a file to 5,000,000,000 bytes, which is past the 4 GiB limit of a 32-bit
     * size.
     */
    public static void createLargeFile(String[] args) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile("c:\\users\\jdoe\\large.dat", "rw")) {
            file.setLength(5000000000L);
        }
    }


}

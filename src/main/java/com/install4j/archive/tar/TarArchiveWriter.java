/*
 * Streams the entries from getEntries into a tar stream in their given order, without sorting or
 * temporary files. finish sets the name, number and non-ASCII handling once, then writeEntry turns
 * each entry into a header with a normalized name and, for regular files, its data. Symlinks are
 * written from their target alone; other entries are skipped when their file is missing. putEntry
 * applies the shared ownership values just before each header is written.
 */
package com.install4j.archive.tar;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.SymlinkEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

/**
 * Writes a tar archive into the given stream (callers pass a gzip stream for .tar.gz). Entries
 * belong to uid/gid 0 with empty owner names. In POSIX mode long names and large sizes use PAX
 * headers, otherwise GNU and star extensions.
 */
public class TarArchiveWriter extends BaseArchiveWriter {
    /**
     * File type bits that are ORed with the entry's permission bits to form each tar mode.
     */
    private static final int TYPE_DIRECTORY = 040000;
    private static final int TYPE_FILE = 0100000;
    private static final int TYPE_SYMLINK = 0120000;

    private final OutputStream out;
    private final boolean posixMode;

    public TarArchiveWriter(OutputStream out, ProgressRange progress, Config config, Log log, boolean posixMode) {
        super(progress, config, log, false);
        this.out = out;
        this.posixMode = posixMode;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // Closing the tar stream at the end writes the end-of-archive records and also closes out.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            tar.setLongFileMode(posixMode ? TarArchiveOutputStream.LONGFILE_POSIX : TarArchiveOutputStream.LONGFILE_GNU);
            tar.setBigNumberMode(posixMode ? TarArchiveOutputStream.BIGNUMBER_POSIX : TarArchiveOutputStream.BIGNUMBER_STAR);
            // Non-ASCII names get PAX headers only in POSIX mode.
            tar.setAddPaxHeadersForNonAsciiNames(posixMode);
            for (ArchiveEntry entry : getEntries()) {
                writeEntry(tar, entry);
            }
        }
    }

    private void writeEntry(TarArchiveOutputStream tar, ArchiveEntry entry) throws IOException, InterruptedException {
        checkCanceled();
        // Backslashes become '/' and every leading slash is removed, so "\opt\app" and "/opt/app"
        // both end up as "opt/app".
        String name = entry.getPath().replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        int permissions = entry.getMode() & 07777;
        // Symlinks are handled before the file check because they need no backing file; their time
        // is the configured timestamp or the current time.
        if (entry instanceof SymlinkEntry) {
            verbose("Writing link " + name);
            TarArchiveEntry tarEntry = new TarArchiveEntry(trimSlash(name), TarConstants.LF_SYMLINK);
            tarEntry.setLinkName(((SymlinkEntry) entry).getLinkTarget());
            tarEntry.setMode(TYPE_SYMLINK | permissions);
            tarEntry.setModTime(toSeconds(getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis()));
            putEntry(tar, tarEntry);
            tar.closeArchiveEntry();
            return;
        }
        File file = entry.getFile();
        // Entries without an existing file are left out of the archive with no log line.
        if (file == null || !file.exists()) {
            return;
        }
        verbose("Writing " + name);
        TarArchiveEntry tarEntry;
        if (file.isDirectory()) {
            // Directory names end in exactly one '/', so "lib//" becomes "lib/".
            tarEntry = new TarArchiveEntry(trimSlash(name) + "/", TarConstants.LF_DIR);
            tarEntry.setMode(TYPE_DIRECTORY | permissions);
        } else {
            tarEntry = new TarArchiveEntry(name, TarConstants.LF_NORMAL);
            tarEntry.setMode(TYPE_FILE | permissions);
            tarEntry.setSize(file.length());
        }
        tarEntry.setModTime(toSeconds(getModificationTime(file)));
        putEntry(tar, tarEntry);
        // Only existing regular files from a FileEntry get data; every other case writes just the
        // header.
        if (file.isFile() && entry instanceof FileEntry) {
            copyEntryData((FileEntry) entry, file, tar);
        }
        tar.closeArchiveEntry();
    }

    private static void putEntry(TarArchiveOutputStream tar, TarArchiveEntry tarEntry) throws IOException {
        // Set before putArchiveEntry because that call writes the header.
        tarEntry.setUserId(0);
        tarEntry.setGroupId(0);
        tarEntry.setUserName("");
        tarEntry.setGroupName("");
        tar.putArchiveEntry(tarEntry);
    }

    /**
     * Whole seconds, so that no PAX header is needed for the time.
     */
    private static Date toSeconds(long millis) {
        // Truncates to whole seconds, e.g. 1234567 ms becomes 1234000.
        return new Date(millis / 1000 * 1000);
    }

    private static String trimSlash(String name) {
        String result = name;
        // Stops at one character, so "/" stays "/" while "a/b//" becomes "a/b".
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}

/*
 * Builds a Debian binary package in two passes. writeData streams every entry into a compressed
 * tar in a temporary file, collecting MD5 sums through the recordDigest hook and adding up file
 * sizes. createControlArchive then turns those sums and the size into control.tar.gz in memory.
 * finish writes the three ar members in the order debian-binary, control, data, and closes out
 * through the ar stream when done. The data tar goes to a temporary file because the ar header
 * needs each member's length before its bytes.
 */
package com.install4j.archive.deb;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.FileEntry;
import com.install4j.archive.PackageArchiveWriter;
import com.install4j.archive.SymlinkEntry;
import com.install4j.archive.tar.TarArchiveWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes a Debian binary package: an ar archive with debian-binary, control.tar.gz (control,
 * md5sums, conffiles and maintainer scripts) and data.tar.gz or .bz2. Entry paths are the absolute install
 * paths without the leading slash; missing parent directories are added.
 */
public class DebArchiveWriter extends PackageArchiveWriter {
    private final OutputStream out;
    private final String packageName;
    private final String version;
    private final String maintainerName;
    private final String revision;
    private final String url;
    private final String maintainerEmail;
    private final String section;
    private final String dependencies;
    private final String architecture;
    private final boolean posixMode;
    private final boolean useConfigFiles;
    /**
     * Not final so setBzip2Compression can change it before finish; writeData reads it for the
     * compressor and finish reads it for the matching member name.
     */
    private boolean bzip2Compression;

    public DebArchiveWriter(OutputStream out, ProgressRange progress, Config config, Log log, String packageName, String version,
                            String maintainerName, String revision, String url, String maintainerEmail, String section,
                            String dependencies, String architecture, boolean posixMode, boolean useConfigFiles) {
        super(progress, config, log);
        this.out = out;
        this.packageName = packageName;
        this.version = version;
        this.maintainerName = maintainerName;
        this.revision = revision;
        this.url = url;
        this.maintainerEmail = maintainerEmail;
        this.section = section;
        this.dependencies = dependencies;
        this.architecture = architecture;
        this.posixMode = posixMode;
        this.useConfigFiles = useConfigFiles;
    }

    /**
     * Compresses the data archive with bzip2 instead of gzip.
     */
    public void setBzip2Compression(boolean bzip2Compression) {
        this.bzip2Compression = bzip2Compression;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // ar and tar headers take seconds, so the millisecond timestamp is divided by 1000, e.g.
        // 1500 becomes 1; a timestamp of 0 or less means the current time.
        long time = (getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis()) / 1000;
        // LinkedHashMap keeps insertion order, so md5sums lists files in the order they were
        // written to the data tar.
        Map<String, String> md5sums = new LinkedHashMap<>();
        File dataFile = File.createTempFile("deb", ".tar.gz");
        try {
            // The data tar must be complete first, because the control file needs installedSize
            // and the md5sums member needs every digest.
            long installedSize = writeData(dataFile, md5sums);
            byte[] control = createControlArchive(md5sums, installedSize, time);
            try (ArArchiveOutputStream ar = new ArArchiveOutputStream(out)) {
                byte[] binary = "2.0\n".getBytes(StandardCharsets.US_ASCII);
                // Each ar member gets uid and gid 0 and mode 0100644, a regular file readable by
                // all.
                ar.putArchiveEntry(new ArArchiveEntry("debian-binary", binary.length, 0, 0, 0100644, time));
                ar.write(binary);
                ar.closeArchiveEntry();
                ar.putArchiveEntry(new ArArchiveEntry("control.tar.gz", control.length, 0, 0, 0100644, time));
                ar.write(control);
                ar.closeArchiveEntry();
                // The name must match the compressor chosen in writeData; the length comes from
                // the finished temporary file.
                ar.putArchiveEntry(new ArArchiveEntry(bzip2Compression ? "data.tar.bz2" : "data.tar.gz", dataFile.length(), 0, 0, 0100644, time));
                try (InputStream in = new FileInputStream(dataFile)) {
                    in.transferTo(ar);
                }
                ar.closeArchiveEntry();
            }
        } finally {
            // Runs in finally, so the temporary tar is removed even when writing fails; the delete
            // result is not checked.
            dataFile.delete();
        }
    }

    /**
     * Writes the data archive and returns the installed size in KiB.
     */
    private long writeData(File dataFile, Map<String, String> md5sums) throws IOException, InterruptedException {
        OutputStream dataOut = new BufferedOutputStream(new FileOutputStream(dataFile));
        // The anonymous subclass stores each file's MD5 under its package path minus the leading
        // slash, e.g. "/usr/bin/app" becomes "usr/bin/app", which is the form md5sums and the
        // conffiles check both use.
        TarArchiveWriter data = new TarArchiveWriter(bzip2Compression ? new BZip2CompressorOutputStream(dataOut) : new GZIPOutputStream(dataOut), getProgress(), getConfig(), getLog(), posixMode) {
            @Override
            protected void recordDigest(FileEntry fileEntry) {
                md5sums.put(toPackagePath(fileEntry.getPath()).substring(1), toHex(digest.digest()));
            }
        };
        // Selects MD5 for the digest that recordDigest reads.
        data.configure("MD5");
        data.setTimestamp(getTimestamp());
        File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        // The archive root "./" is added with mode 0755 before any other entry.
        data.addEntry(new FileEntry("./", 0755, tempDirectory));
        // Holds every directory path already written or seen as an entry, so a parent shared by
        // many files is emitted only once.
        Set<String> directories = new HashSet<>();
        long size = 0;
        for (ArchiveEntry entry : getEntries()) {
            String path = toPackagePath(entry.getPath());
            // Visits each slash after the first character: for "/usr/bin/app" it adds "./usr" and
            // then "./usr/bin" if unseen, so parents always come before their child in the tar.
            for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
                String parent = path.substring(0, slash);
                if (directories.add(parent)) {
                    data.addEntry(new FileEntry("." + parent, 0755, tempDirectory));
                }
            }
            File file = entry.getFile();
            // Symlinks are written with the "./" prefix and add nothing to the installed size.
            if (entry instanceof SymlinkEntry) {
                data.addEntry(new SymlinkEntry("." + path, entry.getMode(), ((SymlinkEntry) entry).getLinkTarget()));
            } else if (file != null && file.exists()) {
                if (file.isDirectory()) {
                    // Recording an explicit directory keeps later children from writing it again
                    // as a parent.
                    directories.add(path);
                } else {
                    // Only regular file bytes count toward Installed-Size.
                    size += file.length();
                }
                data.addEntry(new FileEntry("." + path, entry.getMode(), file));
            }
        }
        data.finish();
        // Rounds up to whole KiB: 1025 bytes give 2, 0 bytes give 0.
        return (size + 1023) / 1024;
    }

    private byte[] createControlArchive(Map<String, String> md5sums, long installedSize, long time) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar also finishes the gzip stream, so the byte array is complete only after
        // this block ends.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            TarArchiveEntry root = new TarArchiveEntry("./");
            // 040755 is the directory type bits plus permissions 0755.
            root.setMode(040755);
            addControlEntry(tar, root, null, time);
            addControlFile(tar, "control", createControl(installedSize), 0644, time);
            StringBuilder sums = new StringBuilder();
            for (Map.Entry<String, String> entry : md5sums.entrySet()) {
                // Each line is the hash, two spaces, and the path without a leading slash.
                sums.append(entry.getValue()).append("  ").append(entry.getKey()).append('\n');
            }
            addControlFile(tar, "md5sums", sums.toString(), 0644, time);
            if (useConfigFiles) {
                StringBuilder conffiles = new StringBuilder();
                for (String path : getConfigFiles()) {
                    // Only config files that were actually written as regular files are listed,
                    // e.g. "/etc/app.conf" matches the key "etc/app.conf"; the line keeps its
                    // leading slash, and an empty list writes no conffiles member.
                    if (md5sums.containsKey(path.substring(1))) {
                        conffiles.append(path).append('\n');
                    }
                }
                if (conffiles.length() > 0) {
                    addControlFile(tar, "conffiles", conffiles.toString(), 0644, time);
                }
            }
            // preinst is written whenever a script exists, while postinst and prerm are written
            // only when their text is not blank.
            String preInstall = getPreInstallScript();
            if (preInstall != null) {
                addControlFile(tar, "preinst", withShebang(preInstall), 0755, time);
            }
            String install = getInstallScriptWithMessage();
            if (!install.trim().isEmpty()) {
                addControlFile(tar, "postinst", withShebang(install), 0755, time);
            }
            // The prerm member is filled from getPostScript.
            if (!getPostScript().trim().isEmpty()) {
                addControlFile(tar, "prerm", withShebang(getPostScript()), 0755, time);
            }
        }
        return bytes.toByteArray();
    }

    private String createControl(long installedSize) {
        StringBuilder control = new StringBuilder();
        control.append("Package: ").append(packageName).append('\n');
        // A revision is appended with a hyphen, e.g. version "1.0" with revision "3" gives
        // "1.0-3"; a blank revision leaves "1.0".
        control.append("Version: ").append(version).append(isSet(revision) ? "-" + revision : "").append('\n');
        if (isSet(section)) {
            control.append("Section: ").append(section).append('\n');
        }
        control.append("Priority: optional\n");
        control.append("Architecture: ").append(architecture).append('\n');
        if (isSet(dependencies)) {
            control.append("Depends: ").append(dependencies).append('\n');
        }
        control.append("Installed-Size: ").append(installedSize).append('\n');
        // Without a maintainer name the package name is used; the email is added in angle brackets
        // only when set.
        String maintainer = isSet(maintainerName) ? maintainerName : packageName;
        control.append("Maintainer: ").append(maintainer).append(isSet(maintainerEmail) ? " <" + maintainerEmail + ">" : "").append('\n');
        if (isSet(url)) {
            control.append("Homepage: ").append(url).append('\n');
        }
        // the first line is the synopsis, further lines are indented and empty ones become " ."
        String[] lines = getDescription(packageName).trim().split("\r?\n");
        control.append("Description: ").append(lines[0]).append('\n');
        for (int i = 1; i < lines.length; i++) {
            control.append(' ').append(lines[i].trim().isEmpty() ? "." : lines[i]).append('\n');
        }
        return control.toString();
    }

    private static boolean isSet(String value) {
        // Null and whitespace-only strings both count as unset.
        return value != null && !value.trim().isEmpty();
    }

    private static String withShebang(String script) {
        // A script that already starts with "#!" keeps its interpreter; any other is run by
        // /bin/sh.
        return script.startsWith("#!") ? script : "#!/bin/sh\n" + script;
    }

    private static void addControlFile(TarArchiveOutputStream tar, String name, String content, int mode, long time) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry("./" + name);
        // 0100000 sets the regular file type bits on top of the given permissions.
        entry.setMode(0100000 | mode);
        // The size must be set before putArchiveEntry, which writes the header.
        entry.setSize(data.length);
        addControlEntry(tar, entry, data, time);
    }

    private static void addControlEntry(TarArchiveOutputStream tar, TarArchiveEntry entry, byte[] data, long time) throws IOException {
        // Every control member is owned by root with uid and gid 0.
        entry.setUserId(0);
        entry.setGroupId(0);
        entry.setUserName("root");
        entry.setGroupName("root");
        // time is in seconds, so it is scaled back to milliseconds for Date.
        entry.setModTime(new Date(time * 1000));
        tar.putArchiveEntry(entry);
        // The root directory entry passes null and gets no content.
        if (data != null) {
            tar.write(data);
        }
        tar.closeArchiveEntry();
    }
}

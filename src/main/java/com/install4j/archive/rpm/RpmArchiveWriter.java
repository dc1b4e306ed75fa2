/*
 * Builds an RPM package in memory and in a temporary file, then writes it to the stream it was
 * given. finish drives the whole order: it collects the existing entries sorted by path, streams
 * them into a gzip-compressed cpio payload in a temporary file, builds the main header from the
 * same sorted list, builds the signature header from the main header bytes and the compressed
 * payload, and writes lead, signature, header and payload in that order. The nested Header class
 * turns tagged values into an index and a data store. Metadata setters and setExtraOptions only
 * take effect when called before finish.
 */
package com.install4j.archive.rpm;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.FileEntry;
import com.install4j.archive.PackageArchiveWriter;
import com.install4j.archive.SymlinkEntry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;

/**
 * Writes a binary RPM package (format version 3): the lead, the signature header with sizes and
 * digests, the main header and a gzip compressed cpio payload. Entry paths are the absolute
 * install paths without the leading slash.
 */
public class RpmArchiveWriter extends PackageArchiveWriter {
    /**
     * Data type codes written into each header index entry; Header.toBytes aligns the store by
     * them, to 4 bytes for TYPE_INT32 and 2 for TYPE_INT16.
     */
    private static final int TYPE_INT16 = 3;
    private static final int TYPE_INT32 = 4;
    private static final int TYPE_STRING = 6;
    private static final int TYPE_BIN = 7;
    private static final int TYPE_STRING_ARRAY = 8;
    private static final int TYPE_I18NSTRING = 9;

    /**
     * Dependency flag bits, ORed together: parseCapability turns "<=" into SENSE_LESS |
     * SENSE_EQUAL = 0x0A, and the rpmlib requirements also set SENSE_RPMLIB.
     */
    private static final int SENSE_LESS = 0x02;
    private static final int SENSE_GREATER = 0x04;
    private static final int SENSE_EQUAL = 0x08;
    private static final int SENSE_RPMLIB = 0x01000000;
    /**
     * File flag value given to regular files listed in getConfigFiles when useConfigFiles is set;
     * every other file gets 0.
     */
    private static final int FILE_CONFIG_NOREPLACE = 0x01 | 0x10;

    private final String name;
    private final String version;
    private final String release;
    private final String architecture;
    private final String group;
    private final String outputFileName;
    private final OutputStream out;
    private final boolean useConfigFiles;
    private String prefix;
    private String vendor;
    private String url;
    private String license = "unknown";
    private String summary;
    /**
     * Keyed by dependency kind in insertion order; each value holds {name, flags as a decimal
     * string, version} triples from parseCapability. The constructor puts in all four kinds, so
     * the lookups in setExtraOptions and createMainHeader never get null.
     */
    private final Map<String, List<String[]>> dependencies = new LinkedHashMap<>();
    /**
     * Hex MD5 per package path, filled by recordDigest and read when the main header lists file
     * digests; a path with no recorded digest gets an empty string there.
     */
    private final Map<String, String> fileDigests = new HashMap<>();

    public RpmArchiveWriter(String name, String version, String release, String architecture, String group, String outputFileName,
                            OutputStream out, boolean useConfigFiles, Config config, Log log, ProgressRange progress) {
        super(progress, config, log);
        this.name = name;
        this.version = version;
        this.release = release;
        this.architecture = architecture;
        this.group = group;
        this.outputFileName = outputFileName;
        this.out = out;
        this.useConfigFiles = useConfigFiles;
        // The summary defaults to the package name until setSummary replaces it, and it is also
        // passed to getDescription for the description tag.
        this.summary = name;
        for (String kind : new String[] {"Requires", "Provides", "Conflicts", "Obsoletes"}) {
            dependencies.put(kind, new ArrayList<>());
        }
    }

    /**
     * Options of the form Kind=capability, where Kind is Requires, Provides, Conflicts or
     * Obsoletes and the capability may carry a version, e.g. "Requires=bash>=4.0".
     */
    public void setExtraOptions(String[] options) {
        for (String option : options) {
            String trimmed = option.trim();
            int eq = trimmed.indexOf('=');
            List<String[]> list = null;
            // eq > 0 rejects options without '=' and options with an empty kind such as "=bash";
            // the kind is compared case-insensitively, so "requires=bash" is accepted too.
            if (eq > 0) {
                for (Map.Entry<String, List<String[]>> entry : dependencies.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(trimmed.substring(0, eq))) {
                        list = entry.getValue();
                    }
                }
            }
            // Unknown kinds and options ending in '=' have nothing to add and are skipped; blank
            // options are skipped without a log line.
            if (list == null || eq == trimmed.length() - 1) {
                if (!trimmed.isEmpty()) {
                    getLog().verbose("Ignoring RPM option " + trimmed);
                }
                continue;
            }
            list.add(parseCapability(trimmed.substring(eq + 1)));
        }
    }

    /**
     * Splits "name>=1.0" into name, sense flags and version.
     */
    private static String[] parseCapability(String capability) {
        // The two-character operators are tried first, because with "=" first "bash>=4.0" would
        // split at index 5 into "bash>" and "4.0". The first operator in this list that occurs
        // after position 0 wins, so "bash>=4.0" gives {"bash", "12", "4.0"}, since SENSE_GREATER 4
        // | SENSE_EQUAL 8 = 12.
        for (String operator : new String[] {"<=", ">=", "=", "<", ">"}) {
            int index = capability.indexOf(operator);
            if (index > 0) {
                int flags = (operator.contains("<") ? SENSE_LESS : 0) | (operator.contains(">") ? SENSE_GREATER : 0) | (operator.contains("=") ? SENSE_EQUAL : 0);
                return new String[] {capability.substring(0, index), String.valueOf(flags), capability.substring(index + operator.length())};
            }
        }
        // No operator after the first character: an unversioned capability with flags 0 and an
        // empty version.
        return new String[] {capability, "0", ""};
    }

    /**
     * Makes the package relocatable below this directory.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    protected void recordDigest(FileEntry fileEntry) {
        // digest stays null until finish sets it; digest() returns the hash and also resets the
        // MessageDigest, so the next file starts from a fresh state.
        if (digest != null) {
            fileDigests.put(toPackagePath(fileEntry.getPath()), toHex(digest.digest()));
        }
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        verbose("Writing RPM file " + outputFileName);
        try {
            // Must be set before the payload is written, since recordDigest does nothing while
            // digest is null and the header would then list only empty digests.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        List<RpmFile> files = collectFiles();
        File payloadFile = File.createTempFile("rpm", ".cpio.gz");
        try {
            // Order matters: the payload goes first so that digests recorded while copying entry
            // data are in fileDigests when createMainHeader reads them, and the signature needs
            // both the finished header bytes and the complete compressed payload file.
            long payloadSize = writePayload(files, payloadFile);
            byte[] header = createMainHeader(files);
            byte[] signature = createSignatureHeader(header, payloadFile, payloadSize);
            // The try-with-resources closes the caller's stream once the payload has been copied.
            try (OutputStream target = out) {
                target.write(createLead());
                target.write(signature);
                target.write(header);
                try (InputStream in = new FileInputStream(payloadFile)) {
                    in.transferTo(target);
                }
            }
        } finally {
            // The temporary payload is removed whether writing succeeded or threw.
            payloadFile.delete();
        }
    }

    private List<RpmFile> collectFiles() {
        List<RpmFile> files = new ArrayList<>();
        for (ArchiveEntry entry : getEntries()) {
            File file = entry.getFile();
            // Symlinks are kept without a backing file; other entries are dropped when they have
            // no file or it does not exist, so they appear neither in the payload nor in the
            // header.
            if (entry instanceof SymlinkEntry || (file != null && file.exists())) {
                files.add(new RpmFile(toPackagePath(entry.getPath()), entry));
            }
        }
        // rpm looks files up by binary search, so they are sorted by path
        files.sort(Comparator.comparing(f -> f.path));
        return files;
    }

    private long writePayload(List<RpmFile> files, File payloadFile) throws IOException, InterruptedException {
        // Inode numbers count from 1 in sorted order, matching inodes[i] = i + 1 in
        // createMainHeader.
        int inode = 1;
        // A one-element array so the anonymous stream can update it; it counts the bytes going
        // into gzip, which is the uncompressed cpio size returned for the signature.
        long[] uncompressedSize = new long[1];
        // Overriding the array write hands whole blocks to gzip instead of FilterOutputStream's
        // byte-by-byte default, and the single-byte write keeps counting on the other path; out
        // inside is the gzip stream.
        OutputStream counter = new FilterOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(payloadFile)))) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                uncompressedSize[0] += len;
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                uncompressedSize[0]++;
            }
        };
        try (CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(counter, CpioConstants.FORMAT_NEW)) {
            for (RpmFile rpmFile : files) {
                checkCanceled();
                verbose("Writing " + rpmFile.path);
                // The cpio name is the package path with "." in front.
                CpioArchiveEntry cpioEntry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, "." + rpmFile.path);
                cpioEntry.setMode(rpmFile.mode);
                cpioEntry.setTime(rpmFile.mtime);
                cpioEntry.setInode(inode++);
                // Directories get a link count of 2, everything else 1.
                cpioEntry.setNumberOfLinks(rpmFile.isDirectory() ? 2 : 1);
                if (rpmFile.entry instanceof SymlinkEntry) {
                    // A symlink's data is its target in UTF-8; RpmFile computes its size the same
                    // way, so payload and header sizes agree.
                    byte[] target = ((SymlinkEntry) rpmFile.entry).getLinkTarget().getBytes(StandardCharsets.UTF_8);
                    cpioEntry.setSize(target.length);
                    cpio.putArchiveEntry(cpioEntry);
                    cpio.write(target);
                } else if (rpmFile.isDirectory()) {
                    // Directories carry no data, so their size stays 0.
                    cpio.putArchiveEntry(cpioEntry);
                } else {
                    cpioEntry.setSize(rpmFile.size);
                    cpio.putArchiveEntry(cpioEntry);
                    copyEntryData((FileEntry) rpmFile.entry, rpmFile.entry.getFile(), cpio);
                }
                cpio.closeArchiveEntry();
            }
        }
        // Read after the cpio stream has been closed, so the cpio trailer record is included in
        // the count.
        return uncompressedSize[0];
    }

    private byte[] createLead() throws IOException {
        // The lead is a fixed 96 bytes: 4 + 1 + 1 + 2 + 2 + 66 + 2 + 2 + 16.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream lead = new DataOutputStream(bytes);
        lead.writeInt(0xedabeedb);
        lead.writeByte(3);
        lead.writeByte(0);
        lead.writeShort(0);
        lead.writeShort(1);
        // The name field is 66 bytes and at most 65 are copied, so it always ends in a zero byte;
        // a 70-byte "name-version-release" keeps only its first 65 bytes.
        byte[] nameBytes = new byte[66];
        byte[] nvr = (name + "-" + version + "-" + release).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nvr, 0, nameBytes, 0, Math.min(65, nvr.length));
        lead.write(nameBytes);
        lead.writeShort(1);
        lead.writeShort(5);
        lead.write(new byte[16]);
        return bytes.toByteArray();
    }

    /**
     * The compressed payload is read back from the file, so the MD5 covers exactly the header
     * bytes followed by the payload bytes as stored.
     */
    private byte[] createSignatureHeader(byte[] header, File payloadFile, long payloadSize) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(header);
            try (InputStream in = new FileInputStream(payloadFile)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    md5.update(buffer, 0, count);
                }
            }
            Header signature = new Header(62);
            // SHA-1 and SHA-256 cover the header only and are stored as zero-terminated hex
            // strings, while md5 covers header plus payload and is stored as 16 raw bytes.
            signature.add(269, TYPE_STRING, 1, cString(toHex(MessageDigest.getInstance("SHA-1").digest(header))));
            signature.add(273, TYPE_STRING, 1, cString(toHex(MessageDigest.getInstance("SHA-256").digest(header))));
            // The first size is header length plus the compressed payload file length; tag 1007
            // gets the uncompressed cpio byte count from writePayload.
            signature.addInts(1000, new int[] {(int) (header.length + payloadFile.length())});
            signature.add(1004, TYPE_BIN, 16, md5.digest());
            signature.addInts(1007, new int[] {(int) payloadSize});
            byte[] bytes = signature.toBytes();
            // the main header starts on an 8 byte boundary
            byte[] padded = new byte[(bytes.length + 7) / 8 * 8];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            return padded;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private byte[] createMainHeader(List<RpmFile> files) throws IOException {
        Header header = new Header(63);
        // Seconds since the epoch; a positive configured timestamp is used instead of the current
        // time, so builds with the same timestamp get the same value.
        long buildTime = (getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis()) / 1000;
        header.addStrings(100, TYPE_STRING_ARRAY, "C");
        header.addString(1000, name);
        header.addString(1001, version);
        header.addString(1002, release);
        header.addStrings(1004, TYPE_I18NSTRING, summary);
        header.addStrings(1005, TYPE_I18NSTRING, getDescription(summary));
        header.addInts(1006, new int[] {(int) buildTime});
        header.addString(1007, "localhost");
        // Directories add 0 and symlinks the byte length of their target.
        long totalSize = 0;
        for (RpmFile file : files) {
            totalSize += file.size;
        }
        header.addInts(1009, new int[] {(int) totalSize});
        if (vendor != null && !vendor.isEmpty()) {
            header.addString(1011, vendor);
        }
        header.addString(1014, license);
        header.addStrings(1016, TYPE_I18NSTRING, group);
        if (url != null && !url.isEmpty()) {
            header.addString(1020, url);
        }
        header.addString(1021, "linux");
        header.addString(1022, architecture);
        // preInstall may be null, while install and preUninstall are trimmed below and so must not
        // be null. A script is written only when present and non-blank, and the same checks decide
        // the interpreter tags and the /bin/sh requirement further down.
        String preInstall = getPreInstallScript();
        String install = getInstallScriptWithMessage();
        String preUninstall = getPostScript();
        if (preInstall != null) {
            header.addString(1023, preInstall);
        }
        if (!install.trim().isEmpty()) {
            header.addString(1024, install);
        }
        if (!preUninstall.trim().isEmpty()) {
            header.addString(1025, preUninstall);
        }

        // Parallel arrays with one slot per file in sorted order; rdevs stays all zero.
        int count = files.size();
        int[] sizes = new int[count];
        short[] modes = new short[count];
        short[] rdevs = new short[count];
        int[] mtimes = new int[count];
        String[] digests = new String[count];
        String[] linkTos = new String[count];
        int[] flags = new int[count];
        String[] owners = new String[count];
        int[] devices = new int[count];
        int[] inodes = new int[count];
        String[] langs = new String[count];
        int[] dirIndexes = new int[count];
        String[] baseNames = new String[count];
        Map<String, Integer> dirNames = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            RpmFile file = files.get(i);
            sizes[i] = (int) file.size;
            modes[i] = (short) file.mode;
            mtimes[i] = (int) file.mtime;
            // Only regular files get a digest; directories, symlinks and files with nothing
            // recorded get an empty string.
            digests[i] = file.isRegularFile() ? fileDigests.getOrDefault(file.path, "") : "";
            linkTos[i] = file.entry instanceof SymlinkEntry ? ((SymlinkEntry) file.entry).getLinkTarget() : "";
            flags[i] = useConfigFiles && file.isRegularFile() && getConfigFiles().contains(file.path) ? FILE_CONFIG_NOREPLACE : 0;
            owners[i] = "root";
            devices[i] = 1;
            inodes[i] = i + 1;
            langs[i] = "";
            // Splits at the last '/'; the directory keeps its trailing slash. computeIfAbsent runs
            // the lambda before inserting, so size() is the next index: "usr/bin/a", "usr/bin/b",
            // "usr/lib/c" give directories "usr/bin/" (0) and "usr/lib/" (1) and indexes 0, 0, 1.
            // A path without '/' gets directory "" and the whole path as base name.
            int slash = file.path.lastIndexOf('/');
            String dir = file.path.substring(0, slash + 1);
            dirIndexes[i] = dirNames.computeIfAbsent(dir, d -> dirNames.size());
            baseNames[i] = file.path.substring(slash + 1);
        }
        // With no files the file tags are left out rather than written as empty arrays.
        if (count > 0) {
            header.addInts(1028, sizes);
            header.addShorts(1030, modes);
            header.addShorts(1033, rdevs);
            header.addInts(1034, mtimes);
            header.addStrings(1035, TYPE_STRING_ARRAY, digests);
            header.addStrings(1036, TYPE_STRING_ARRAY, linkTos);
            header.addInts(1037, flags);
            // The same list of root names serves for both user and group.
            header.addStrings(1039, TYPE_STRING_ARRAY, owners);
            header.addStrings(1040, TYPE_STRING_ARRAY, owners);
            header.addInts(1095, devices);
            header.addInts(1096, inodes);
            header.addStrings(1097, TYPE_STRING_ARRAY, langs);
            header.addInts(1116, dirIndexes);
            header.addStrings(1117, TYPE_STRING_ARRAY, baseNames);
            header.addStrings(1118, TYPE_STRING_ARRAY, dirNames.keySet().toArray(new String[0]));
        }
        // a binary package is recognized by its source package tag
        header.addString(1044, name + "-" + version + "-" + release + ".src.rpm");

        // A copy, so the entries added below leave dependencies unchanged.
        List<String[]> requires = new ArrayList<>(dependencies.get("Requires"));
        // Both rpmlib entries combine less-or-equal with SENSE_RPMLIB, a flags value of
        // 0x0100000A.
        requires.add(new String[] {"rpmlib(CompressedFileNames)", String.valueOf(SENSE_LESS | SENSE_EQUAL | SENSE_RPMLIB), "3.0.4-1"});
        requires.add(new String[] {"rpmlib(PayloadFilesHavePrefix)", String.valueOf(SENSE_LESS | SENSE_EQUAL | SENSE_RPMLIB), "4.0-1"});
        if (preInstall != null || !install.trim().isEmpty() || !preUninstall.trim().isEmpty()) {
            requires.add(new String[] {"/bin/sh", "0", ""});
        }
        List<String[]> provides = new ArrayList<>(dependencies.get("Provides"));
        // Every package provides its own name at exactly version-release.
        provides.add(new String[] {name, String.valueOf(SENSE_EQUAL), version + "-" + release});
        // Each call writes three parallel tags for names, flags and versions, passed in that
        // argument order whatever their tag numbers.
        addDependencies(header, provides, 1047, 1112, 1113);
        addDependencies(header, requires, 1049, 1048, 1050);
        addDependencies(header, dependencies.get("Conflicts"), 1054, 1053, 1055);
        header.addString(1064, "4.4.2");
        if (preInstall != null) {
            header.addString(1085, "/bin/sh");
        }
        if (!install.trim().isEmpty()) {
            header.addString(1086, "/bin/sh");
        }
        if (!preUninstall.trim().isEmpty()) {
            header.addString(1087, "/bin/sh");
        }
        addDependencies(header, dependencies.get("Obsoletes"), 1090, 1114, 1115);
        // The prefix goes through toPackagePath like the entry paths and is written as a
        // one-element string array.
        if (prefix != null && !prefix.isEmpty()) {
            header.addStrings(1098, TYPE_STRING_ARRAY, toPackagePath(prefix));
        }
        // Payload format and compressor name the cpio-in-gzip stream writePayload produces.
        header.addString(1124, "cpio");
        header.addString(1125, "gzip");
        header.addString(1126, "9");
        // Returned unpadded; in finish it follows the padded signature directly.
        return header.toBytes();
    }

    /**
     * An empty list adds no tags at all; flags are parsed back from the decimal strings
     * parseCapability produced.
     */
    private static void addDependencies(Header header, List<String[]> list, int nameTag, int flagsTag, int versionTag) {
        if (list.isEmpty()) {
            return;
        }
        String[] names = new String[list.size()];
        int[] flags = new int[list.size()];
        String[] versions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i)[0];
            flags[i] = Integer.parseInt(list.get(i)[1]);
            versions[i] = list.get(i)[2];
        }
        header.addStrings(nameTag, TYPE_STRING_ARRAY, names);
        header.addInts(flagsTag, flags);
        header.addStrings(versionTag, TYPE_STRING_ARRAY, versions);
    }

    /**
     * The UTF-8 bytes followed by one zero byte; the new array starts zeroed, so only the copy is
     * needed.
     */
    private static byte[] cString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    /**
     * An entry's package path, mode, size and modification time in seconds, computed once in
     * collectFiles so payload and header use the same values.
     */
    private class RpmFile {
        final String path;
        final ArchiveEntry entry;
        final int mode;
        final long size;
        final long mtime;

        RpmFile(String path, ArchiveEntry entry) {
            this.path = path;
            this.entry = entry;
            // Keeps only permission, setuid, setgid and sticky bits from the entry; the file type
            // bits are set below from the entry kind.
            int permissions = entry.getMode() & 07777;
            File file = entry.getFile();
            if (entry instanceof SymlinkEntry) {
                mode = 0120000 | permissions;
                size = ((SymlinkEntry) entry).getLinkTarget().getBytes(StandardCharsets.UTF_8).length;
                // Symlinks have no file to read a time from, so they use the configured timestamp
                // or the current time.
                mtime = (getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis()) / 1000;
            } else {
                // Non-symlink entries only get here with an existing file, because collectFiles
                // checks that first.
                mode = (file.isDirectory() ? 040000 : 0100000) | permissions;
                size = file.isDirectory() ? 0 : file.length();
                mtime = getModificationTime(file) / 1000;
            }
        }

        boolean isDirectory() {
            // Masks out the file type bits of mode before comparing.
            return (mode & 0170000) == 040000;
        }

        boolean isRegularFile() {
            return (mode & 0170000) == 0100000;
        }
    }

    /**
     * An RPM header structure: index entries sorted by tag, the data store, and an immutable
     * region tag that covers the whole header.
     */
    private static class Header {
        private final int regionTag;
        /**
         * Iterates in ascending tag order; adding the same tag again replaces the earlier value.
         * Each value is {type, count, data}.
         */
        private final TreeMap<Integer, Object[]> entries = new TreeMap<>();

        Header(int regionTag) {
            this.regionTag = regionTag;
        }

        void add(int tag, int type, int count, byte[] data) {
            entries.put(tag, new Object[] {type, count, data});
        }

        void addString(int tag, String value) {
            add(tag, TYPE_STRING, 1, cString(value));
        }

        /**
         * Each string is stored zero-terminated, and count is the number of strings, not bytes.
         */
        void addStrings(int tag, int type, String... values) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String value : values) {
                bytes.writeBytes(cString(value));
            }
            add(tag, type, values.length, bytes.toByteArray());
        }

        void addInts(int tag, int[] values) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int value : values) {
                // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each
                // shifted value.
                bytes.write(value >>> 24);
                bytes.write(value >>> 16);
                bytes.write(value >>> 8);
                bytes.write(value);
            }
            add(tag, TYPE_INT32, values.length, bytes.toByteArray());
        }

        void addShorts(int tag, short[] values) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (short value : values) {
                // The short is sign-extended before the shift, but write keeps only the low byte,
                // so 0x8000 still yields bytes 0x80 0x00.
                bytes.write(value >>> 8);
                bytes.write(value);
            }
            add(tag, TYPE_INT16, values.length, bytes.toByteArray());
        }

        byte[] toBytes() throws IOException {
            // One more than the tag count for the region entry, which is written first.
            int indexCount = entries.size() + 1;
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
            DataOutputStream index = new DataOutputStream(indexBytes);
            for (Map.Entry<Integer, Object[]> entry : entries.entrySet()) {
                int type = (Integer) entry.getValue()[0];
                // Pads the store with zeros so INT32 data starts at a multiple of 4 and INT16 data
                // at a multiple of 2; a 7-byte store gets one zero before an INT32 value, whose
                // offset is then 8.
                int alignment = type == TYPE_INT32 ? 4 : type == TYPE_INT16 ? 2 : 1;
                while (store.size() % alignment != 0) {
                    store.write(0);
                }
                index.writeInt(entry.getKey());
                index.writeInt(type);
                index.writeInt(store.size());
                index.writeInt((Integer) entry.getValue()[1]);
                store.writeBytes((byte[]) entry.getValue()[2]);
            }
            // The region trailer is a 16-byte index-shaped record at the end of the store; its
            // offset field -indexCount * 16 reaches back over the whole index, e.g. -320 for 19
            // tags plus the region.
            int regionOffset = store.size();
            DataOutputStream trailer = new DataOutputStream(store);
            trailer.writeInt(regionTag);
            trailer.writeInt(TYPE_BIN);
            trailer.writeInt(-indexCount * 16);
            trailer.writeInt(16);

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(result);
            // Preamble: magic, a reserved zero, the index count and the store size including the
            // trailer, followed by the region entry that points at the trailer.
            header.writeInt(0x8eade801);
            header.writeInt(0);
            header.writeInt(indexCount);
            header.writeInt(store.size());
            header.writeInt(regionTag);
            header.writeInt(TYPE_BIN);
            header.writeInt(regionOffset);
            header.writeInt(16);
            header.write(indexBytes.toByteArray());
            header.write(store.toByteArray());
            return result.toByteArray();
        }
    }
}

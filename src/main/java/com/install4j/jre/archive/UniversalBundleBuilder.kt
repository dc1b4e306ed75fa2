/*
 * Builds one gzipped tar from two macOS JRE archives so that each Mach-O binary present in both
 * holds both architectures. The x86_64 archive is read first, and every regular file that is a
 * Mach-O is kept as a temp file keyed by its tar name. The arm64 archive is then streamed into the
 * output. Each matching file becomes a fat Mach-O, and every other kept entry is copied with its
 * metadata. Matched names leave the map, so the x86_64-only Mach-O files left at the end are
 * appended. All temp files share one directory that is removed when the call finishes.
 */
package com.install4j.jre.archive

import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile
import com.install4j.runtime.installer.platform.macos.macho.MachoCpuType
import com.install4j.runtime.installer.platform.macos.macho.MachoFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.LinkedHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Merges an x86_64 and an arm64 macOS JRE bundle (gzipped tar archives) into a single bundle
 * whose Mach-O binaries contain both architectures.
 */
class UniversalBundleBuilder (baseTempDir: File, private val amd64Bundle: File, private val aarch64Bundle: File) {
    /**
     * Created in the constructor and deleted in finally; the mkdirs call in createUniversalBundle
     * recreates it if the method runs again.
     */
    private val tempDir = Files.createTempDirectory(baseTempDir.toPath(), "universal").toFile()

    fun createUniversalBundle(outputFile: File) {
        try {
            tempDir.mkdirs()
            // Must run before the arm64 pass, because merging relies on exact tar names:
            // "lib/a.dylib" in both archives merges, while "./lib/a.dylib" against "lib/a.dylib"
            // does not.
            val amd64Entries = collectMachoEntries()
            TarArchiveOutputStream(GZIPOutputStream(outputFile.outputStream().buffered())).use { out ->
                TarArchiveInputStream(GZIPInputStream(aarch64Bundle.inputStream().buffered())).use { tin ->
                    var tarEntry = tin.nextTarEntry
                    while (tarEntry != null) {
                        // Skipped entries write nothing; nextTarEntry skips past their unread
                        // data.
                        if (shouldKeepEntry(tarEntry)) {
                            val copyEntry = createCopyEntry(tarEntry)
                            if (tarEntry.isFile) {
                                val path = tarEntry.name
                                // Removing the match means each x86_64 file is merged at most
                                // once, and only unmatched files reach the loop after the arm64
                                // pass.
                                val amd64Entry = amd64Entries.remove(path)
                                if (amd64Entry != null) {
                                    // The arm64 data goes to a file because loadMachoSlice reads a
                                    // whole file, while the tar stream can be read only once.
                                    val aarch64File = writeEntryToTempFile(tin)
                                    val fatFile = File.createTempFile("fat", ".dat", tempDir)
                                    FatMachoFile(fatFile, true, true).use { fatMachoFile ->
                                        fatMachoFile.addArchitecture(loadMachoSlice(amd64Entry.second, path, MachoCpuType.X86_64))
                                        fatMachoFile.addArchitecture(loadMachoSlice(aarch64File, path, MachoCpuType.ARM64))
                                        fatMachoFile.write()
                                    }
                                    // Must be set before putArchiveEntry writes the header,
                                    // because the fat file's length differs from the arm64 entry's
                                    // size.
                                    copyEntry.size = fatFile.length()
                                    out.putArchiveEntry(copyEntry)
                                    fatFile.inputStream().buffered().use { fatIn ->
                                        fatIn.copyTo(out)
                                    }
                                    out.closeArchiveEntry()
                                } else {
                                    out.putArchiveEntry(copyEntry)
                                    // Entries that are not Mach-O in the x86_64 archive are copied
                                    // unchanged, so the size taken over by createCopyEntry still
                                    // matches.
                                    tin.copyTo(out)
                                    out.closeArchiveEntry()
                                }
                            } else {
                                // Directories and symlinks carry no data, so the entry is closed
                                // at once.
                                out.putArchiveEntry(copyEntry)
                                out.closeArchiveEntry()
                            }
                        }
                        tarEntry = tin.nextTarEntry
                    }
                }

                // Mach-O files that only exist in the x86_64 bundle are added as they are
                amd64Entries.forEach { (relativePath, entry) ->
                    val tarArchiveEntry = TarArchiveEntry(entry.second, relativePath)
                    // Type, size and time first come from the temp file. The mode, time and owner
                    // are then overwritten with the values from the x86_64 tar header.
                    copyEntryAttributes(tarArchiveEntry, entry.first)

                    out.putArchiveEntry(tarArchiveEntry)

                    entry.second.inputStream().buffered().use { fatIn ->
                        fatIn.copyTo(out)
                    }
                    out.closeArchiveEntry()
                }
            }
        } catch (e: Throwable) {
            // Any failure, including errors, removes the partly written archive before the error
            // is rethrown.
            outputFile.delete()
            throw e
        } finally {
            tempDir.deleteRecursively()
        }
    }

    // Class data sharing archives are architecture specific and are left out
    private fun shouldKeepEntry(tarEntry: TarArchiveEntry): Boolean {
        // Case-sensitive substring test on the full path, so a directory whose name contains the
        // text is dropped as well.
        return !tarEntry.name.contains("classes.jsa", ignoreCase = false)
    }

    /**
     * A thin file is returned as read, without checking its CPU type. A fat file yields the slice
     * whose cpuType matches, for example its ARM64 slice when cpuType is ARM64.
     */
    private fun loadMachoSlice(file: File, path: String, cpuType: MachoCpuType): MachoFile {
        try {
            try {
                return MachoFile(ByteBuffer.wrap(file.readBytes()))
            } catch (e: MachoFile.NoMachoException) {
                if (FatMachoFile.isFatMacho(file.toPath())) {
                    val fatMachoFile = FatMachoFile(file, false, false)
                    val slice = fatMachoFile.architectures.firstOrNull { it.cpuType == cpuType }?.data
                    if (slice != null) {
                        return MachoFile(slice)
                    }
                    throw IOException("architecture ${cpuType.intValue} not found in ${fatMachoFile.architectures.map { it.cpuType.intValue }}")
                }
                throw e
            }
        } catch (e: Exception) {
            // Every failure, including the missing-architecture case, is rewrapped with the tar
            // path and the numeric CPU type.
            throw IOException("error reading $path (${cpuType.intValue})", e)
        }
    }

    private fun createCopyEntry(tarEntry: TarArchiveEntry): TarArchiveEntry {
        // Only these three kinds are kept; any other tar type, such as a hard link, is written as
        // a normal file entry.
        val entryType = when {
            tarEntry.isSymbolicLink -> TarArchiveEntry.LF_SYMLINK
            tarEntry.isDirectory -> TarArchiveEntry.LF_DIR
            else -> TarArchiveEntry.LF_NORMAL
        }
        val copyEntry = TarArchiveEntry(tarEntry.name, entryType)
        copyEntryAttributes(copyEntry, tarEntry)
        copyEntry.linkName = tarEntry.linkName
        copyEntry.size = tarEntry.size
        return copyEntry
    }

    private fun copyEntryAttributes(copyEntry: TarArchiveEntry, tarEntry: TarArchiveEntry) {
        copyEntry.mode = tarEntry.mode
        copyEntry.modTime = tarEntry.modTime
        copyEntry.setUserId(tarEntry.longUserId)
        copyEntry.setGroupId(tarEntry.longGroupId)
        copyEntry.userName = tarEntry.userName
        copyEntry.groupName = tarEntry.groupName
    }

    private fun collectMachoEntries(): LinkedHashMap<String, Pair<TarArchiveEntry, File>> {
        // Insertion order follows the x86_64 archive, and the x86_64-only files are appended in
        // that order.
        val macOsEntries = LinkedHashMap<String, Pair<TarArchiveEntry, File>>() //currentEntry, tempFile
        TarArchiveInputStream(GZIPInputStream(amd64Bundle.inputStream().buffered())).use { tin: TarArchiveInputStream ->
            var tarEntry = tin.nextTarEntry
            while (tarEntry != null) {
                // Only regular-file data is extracted; files that are not Mach-O are deleted at
                // once, so only Mach-O data stays on disk.
                if (!tarEntry.isSymbolicLink && !tarEntry.isDirectory) {
                    val entryFile = writeEntryToTempFile(tin)
                    if (FatMachoFile.isAnyMacho(entryFile.toPath())) {
                        // If a name appears twice, the later entry replaces the earlier one, whose
                        // temp file stays until the directory is deleted.
                        macOsEntries[tarEntry.name] = tarEntry to entryFile
                    } else {
                        entryFile.delete()
                    }
                }
                tarEntry = tin.nextTarEntry
            }
        }
        return macOsEntries
    }

    private fun writeEntryToTempFile(input: TarArchiveInputStream): File {
        val tempFile = File.createTempFile("cont", ".dat", tempDir)
        FileOutputStream(tempFile).buffered().use {
            // Copies only the current entry's remaining bytes, because the tar stream reports end
            // of data at the entry boundary.
            input.copyTo(it)
        }
        return tempFile
    }
}

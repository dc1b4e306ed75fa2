/*
 * Inspects a JDK or JRE on disk: it finds its Java home, jmods directory and executables, works
 * out the platform it was built for, and reads its release properties. readReleaseLines gathers
 * release data from a release file in several places, from a .tar.gz archive, or by building it
 * for a macOS bundle from the Mach-O executable and Info.plist. getReleaseFileProperty then pulls
 * out the quoted values. Platform strings from each source pass through normalizeMacosPlatform to
 * become ids such as macos-amd64. Host facts are computed lazily, once per process.
 */
package com.install4j.jdk

import com.welneria.internal.process.ProcessOutputReader
import com.welneria.internal.util.SystemInfo
import com.install4j.api.Util
import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile
import com.install4j.runtime.installer.platform.macos.macho.MachoCpuType
import com.install4j.windows.pe.PeFile
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import xmlwise.Plist

const val LATEST_SUFFIX = "/latest"
const val CONTENTS_DIR = "Contents"
const val CONTENTS_HOME_DIR = "Contents/Home"
const val CONTENTS_MACOS_DIR = "Contents/MacOS"
const val LIBJLI_PATH = "Contents/MacOS/libjli.dylib"
const val INFO_PLIST_PATH = "Contents/Info.plist"
const val JRE_DIR_NAME = "jre"
const val MACOS_JRE_PATH = "Contents/Home/jre"
const val RELEASE_FILE_NAME = "release"
const val JMODS_DIR_NAME = "jmods"

val isMacArm64: Boolean get() = MAC_ARM64.value

fun hostPlatform(): String = HOST_PLATFORM.value



/**
 * The branch is chosen by the host OS, not by the JDK. On Windows a missing java.exe counts as
 * amd64, and any exception is printed before falling back to the default.
 */
fun platformOfJdk(jdkHome: File): String =
    when {
        Util.isWindows() -> {
            val javaExe = File(jdkHome, "bin/java.exe")
            try {
                if (!javaExe.isFile || PeFile.is64Bit(javaExe)) CommonPlatforms.WINDOWS_AMD64 else CommonPlatforms.WINDOWS_X86
            } catch (e: Exception) {
                e.printStackTrace()
                CommonPlatforms.WINDOWS_AMD64
            }
        }

        Util.isMacOS() -> {
            // Takes the first existing candidate; the last path is used without checking that it
            // exists, so a missing file ends in the catch branch.
            val javaExe = jdkHome.resolveExistingChild("bin/java") ?: jdkHome.resolveExistingChild("Contents/Home/bin/java") ?: File(jdkHome, "Contents/Home/jre/bin/java")
            // A joined list such as "macos-x86_64, arm64" becomes macos-universal in
            // normalizeMacosPlatform. An empty cpu list is treated as x86_64.
            try {
                ("macos-" + (MachoCpuType.getCpuTypes(javaExe).ifEmpty { listOf(MachoCpuType.X86_64) }).joinToString().lowercase()).normalizeMacosPlatform()
            } catch (e: Exception) {
                e.printStackTrace()
                CommonPlatforms.MACOS_AMD64
            }
        }

        Util.isLinux() -> "linux"
        Util.isSolaris() -> "solaris"
        Util.isAix() -> "aix"
        else -> "unix"
    }

/**
 * JdkResolver info wins. Otherwise OS_NAME and OS_ARCH are joined, with null parts becoming
 * "unknown". For example, Darwin and x86_64 give "darwin-x86_64", which normalizes to
 * "macos-amd64".
 */
fun platformOfJreBundle(jreBundleFile: File): String =
    JdkResolver.getPlatformInfo(jreBundleFile)?.normalizeMacosPlatform() ?: readReleaseLines(jreBundleFile)?.getReleaseFileProperties("OS_NAME", "OS_ARCH")
        ?.joinToString("-", transform = { it?.lowercase() ?: UNKNOWN_VALUE })
        ?.normalizeMacosPlatform()
        ?: UNKNOWN_VALUE

fun versionOfJreBundle(jreBundleFile: File): String =
    JdkResolver.getVersionInfo(jreBundleFile) ?: readReleaseLines(jreBundleFile)?.getReleaseFileProperty("JAVA_VERSION") ?: UNKNOWN_VALUE




/**
 * Because macosJreHome falls back to Contents/Home, whose name is "Home", this is true only when
 * Contents/Home/jre exists as a directory.
 */
fun isJreDirectory(jdkHome: File): Boolean =
    jdkHome.macosJreHome.let { it.name == JRE_DIR_NAME && it.isDirectory }

/**
 * The JRE subfolder is used only when asked for and when it has both bin and lib.
 */
fun resolveJavaHome(jdkHome: File, isJRE: Boolean): File =
    if (isJRE && jdkHome.macosJreHome.hasBinAndLibDirs) jdkHome.macosJreHome else jdkHome

fun isJavaHome(jdkHome: File): Boolean = jdkHome.hasBinAndLibDirs || (Util.isMacOS() && jdkHome.macosJreHome.hasBinAndLibDirs)

private val File.hasBinAndLibDirs: Boolean
    get() = File(this, "bin").let { it.exists() && it.isDirectory }
            && File(this, "lib").let { it.exists() && it.isDirectory }

/**
 * This gives Contents/Home/jre when it exists, otherwise Contents/Home, even if that is missing
 * too.
 */
private val File.macosJreHome: File
    get() = File(this, MACOS_JRE_PATH).let { if (!it.exists()) File(this, CONTENTS_HOME_DIR) else it }

fun Sequence<File>.toModules(): List<String> = filter { it.extension == "jmod" }.map { it.nameWithoutExtension }.sorted().toList()

fun contentsHome(jdkHome: File): File = File(jdkHome, CONTENTS_HOME_DIR).let { if (it.exists()) it else jdkHome }

/**
 * A top-level jmods directory wins over the one under Contents/Home.
 */
fun resolveJmodsDir(jdkHome: File): File {
    val jmodsDirDirect: File = File(jdkHome, JMODS_DIR_NAME)
    return if (jmodsDirDirect.exists()) jmodsDirDirect else File(contentsHome(jdkHome), JMODS_DIR_NAME)
}

/**
 * An unreadable or missing directory gives null from listFiles, which becomes an empty list.
 */
fun jdkModules(jdkHome: File): List<String> = resolveJmodsDir(jdkHome).listFiles()?.asSequence()?.toModules() ?: emptyList()

/**
 * This is null when there is no release data or no MODULES line. Names are split on single spaces.
 */
fun modulesProperty(jdkHome: File): List<String>? = readReleaseLines(jdkHome)?.getReleaseFileProperty("MODULES")?.split(" ")

/**
 * On macOS the JRE subfolder is preferred when it is complete.
 */
fun isUsableJava(jdkHome: File): Boolean {
    val javaExe = File(resolveJavaHome(jdkHome, Util.isMacOS()), "bin/java" + EXECUTABLE_SUFFIX)
    if (!javaExe.isFile) return false
    // Checks that the java executable fits the architecture of this host.

    return if (isMacArm64) {
        // An arm64 Mac accepts any Mach-O. An Intel Mac needs an x86_64 slice. Windows rejects
        // 64-bit executables only on 32-bit Windows. Other hosts reject Mach-O files.
        FatMachoFile.isAnyMacho(javaExe.toPath())
    } else if (Util.isMacOS()) {
        FatMachoFile.isAnyMacho(javaExe.toPath()) && MachoCpuType.getCpuTypes(javaExe).contains(MachoCpuType.X86_64)
    } else if (Util.isWindows()) {
        Util.is64BitWindows() || !PeFile.is64Bit(javaExe)
    } else {
        !FatMachoFile.isAnyMacho(javaExe.toPath())
    }
}

fun hasModulesImage(jdkHome: File): Boolean = File(contentsHome(jdkHome), "lib/modules").exists()

/**
 * The digest is seeded with CACHE_VERSION_BYTES before the caller's updates, so changing
 * CACHE_VERSION changes every hash. Padding restores the leading zeros that BigInteger drops,
 * giving 40 hex digits for SHA-1's 160 bits.
 */
fun computeSha1Hex(function: MessageDigest.() -> Unit): String =
    MessageDigest.getInstance("SHA1")
        .also { md -> md.update(CACHE_VERSION_BYTES); md.function() }
        .digest()
        .let { BigInteger(1, it) }
        .toString(16)
        .padStart(40, '0')

/**
 * Kotlin's toByteArray encodes as UTF-8 by default.
 */
fun MessageDigest.update(s: String) = update(s.toByteArray())

/**
 * True and false feed distinct single bytes, 1 and 2.
 */
fun MessageDigest.update(value: Boolean) = update(if (value) 1.toByte() else 2.toByte())


// On macOS, falls back to uname when the JVM's own architecture is not arm64.
private val MAC_ARM64 = lazy {
    if (!Util.isMacOS()) {
        return@lazy false
    }
    if (SystemInfo.osArch == "aarch64" || SystemInfo.osArch == "arm64") {
        return@lazy true
    }
    // Both the machine name and the version string are searched, merged with stderr, so "arm64"
    // anywhere in the output counts.
    val process = ProcessBuilder(listOf("uname", "-mv"))
        .apply { redirectErrorStream(true) }
        .start()

    val buf = StringBuffer()
    ProcessOutputReader.readOutput(process, buf, false)
    process.waitFor()
    buf.toString().lowercase().contains("arm64")
}

/**
 * Any host other than Windows or macOS is reported as linux amd64.
 */
private val HOST_PLATFORM = lazy {
    when {
        Util.is64BitWindows() -> CommonPlatforms.WINDOWS_AMD64
        Util.isWindows() -> CommonPlatforms.WINDOWS_X86
        isMacArm64 -> CommonPlatforms.MACOS_AARCH64
        Util.isMacOS() -> CommonPlatforms.MACOS_AMD64
        else -> CommonPlatforms.LINUX_AMD64
    }
}

const val UNKNOWN_VALUE = "unknown"

const val MACOS_PREFIX = "macos-"

private val EXECUTABLE_SUFFIX: String = if (Util.isWindows()) ".exe" else ""

@JvmField
val SPECIAL_MODULES: Set<String> = setOf("java.desktop", "jdk.pack")

private const val CACHE_VERSION = 3L

/**
 * This is the minimal two's-complement encoding of CACHE_VERSION.
 */
private val CACHE_VERSION_BYTES: ByteArray = BigInteger.valueOf(CACHE_VERSION).toByteArray()



private fun File.resolveExistingChild(relativePath: String): File? =
    File(this, relativePath).takeIf(File::exists)


// Reads the lines of the release file from a JDK directory, a macOS bundle or a .tar.gz archive.
private fun readReleaseLines(file: File): List<String>? {
    // Directories are tried in this order: a release file next to a jre folder,
    // Contents/Home/release, the folder's own release, then a built macOS release.
    if (file.isDirectory) {
        val releaseFile = file.resolve(RELEASE_FILE_NAME)
        val parentReleaseFile = file.parentFile.resolve(RELEASE_FILE_NAME)
        // For a jre folder that has no release file, the parent JDK's file is used.
        val candidate = if (file.name == JRE_DIR_NAME && !releaseFile.exists() && parentReleaseFile.exists()) {
            parentReleaseFile
        } else {
            file.resolve("Contents/Home/release").let { if (it.exists()) it else releaseFile }
        }
        if (candidate.isFile) {
            return candidate.readLines()
        }
        if (file.resolve(CONTENTS_HOME_DIR).isDirectory) {
            return file.readMacosReleaseLines
        }
        if (file.isDirectory && file.canonicalPath.endsWith("/Contents/Home")) {
            return file.parentFile.parentFile.readMacosReleaseLines
        }
    } else {
        // For a plain file, a release file beside it takes precedence over reading the archive.
        val siblingReleaseFile = file.resolveSibling(RELEASE_FILE_NAME)
        if (siblingReleaseFile.exists()) {
            return siblingReleaseFile.readLines()
        }
        if (JdkArchiveDetector.detect(file) == JdkArchiveExtractor.TAR_GZ) {
            FileInputStream(file).use { stream ->
                val tarIn = TarArchiveInputStream(GZIPInputStream(BufferedInputStream(stream)))
                // Only an entry named exactly "release" matches, so one nested inside a top-level
                // folder is not found.
                val releaseEntry = generateSequence { tarIn.nextTarEntry }.firstOrNull { it.name == RELEASE_FILE_NAME }
                if (releaseEntry != null) {
                    // readFully reads exactly the entry's size from the current entry's data.
                    val bytes = ByteArray(releaseEntry.size.toInt())
                    DataInputStream(tarIn).readFully(bytes)
                    return String(bytes, Charsets.UTF_8).lines()
                }
            }
        }
    }
    return null
}

// Builds release file lines for a macOS bundle from its executable and Info.plist.
private val File.readMacosReleaseLines: List<String>
    get() = mutableListOf("OS_NAME=\"Darwin\"").also {
        // Contents/Home/bin/java is preferred, otherwise the one under the jre folder.
        val javaBin = if (File(this, CONTENTS_HOME_DIR + "/bin/java").isFile) File(this, CONTENTS_HOME_DIR + "/bin/java") else File(this, MACOS_JRE_PATH + "/bin/java")
        val cpuTypes = MachoCpuType.getCpuTypes(javaBin)
        // Sorting keeps the order stable; an empty list defaults to x86_64.
        if (cpuTypes.isEmpty()) it.add("OS_ARCH=\"x86_64\"") else it.add("OS_ARCH=\"${cpuTypes.sorted().joinToString().lowercase()}\"")
        val infoPlist = File(this, INFO_PLIST_PATH)
        // The version is taken from JVMVersion inside the JavaVM dictionary, when both are
        // present.
        if (infoPlist.isFile) {
            ((Plist.load(infoPlist).get("JavaVM") as? Map<*, *>)
                ?.get("JVMVersion") as? String)?.let { jvmVersion -> it.add("JAVA_VERSION=\"$jvmVersion\"") }
        }
    }

// Maps OS and architecture names to platform ids, e.g. darwin-x86_64 to macos-amd64.
private fun String.normalizeMacosPlatform(): String {
    // "unknown-unknown" collapses to "unknown", spaces become commas, and any "darwin…-" prefix
    // becomes "macos-". For example, "darwin-x86_64,arm64" gives "macos-x86_64,arm64".
    val platformInfo = this.trim().replace("unknown-unknown", "unknown").replace(" ", ",").replace(Regex("darwin.*?-"), MACOS_PREFIX)
    val normalized = if (!platformInfo.startsWith(MACOS_PREFIX)) {
        platformInfo
    } else {
        buildString {
            append(MACOS_PREFIX)
            // Sorted mapped names such as aarch64 and amd64 join to "aarch64_amd64", which is
            // renamed to universal.
            append(
                platformInfo.substringAfter(MACOS_PREFIX).split(",")
                    .filter { it.isNotBlank() }
                    .map {
                        when (it) {
                            "x86_64" -> "amd64"
                            "i586" -> "x86"
                            "i686" -> "x86"
                            "arm64" -> "aarch64"
                            else -> it
                        }
                    }
                    .sorted()
                    .joinToString("_")
                    .replace("aarch64_amd64", "universal")
            )
        }
    }
    // Non-macOS strings get the same suffix mapping, for example "linux-x86_64" becomes
    // "linux-amd64".
    return normalized.replace("-x86_64", "-amd64")
        .replace("-i586", "-x86")
        .replace("-i686", "-x86")
}

fun List<String>.getReleaseFileProperties(vararg propertyNames: String): List<String?> =
    propertyNames.map { getReleaseFileProperty(it) }

/**
 * The first line starting with NAME= is used. The greedy group takes everything between its first
 * and last quote, so an unquoted value gives null. For example, JAVA_VERSION="17.0.2" gives
 * 17.0.2.
 */
fun List<String>.getReleaseFileProperty(propertyName: String): String? =
    find { line -> line.startsWith("${propertyName}=") }?.let { Regex("\"(.*)\"").find(it)?.groupValues?.get(1) }

/**
 * The executable is looked up under Contents/Home when it exists, otherwise under the home itself,
 * with .exe added on Windows.
 */
fun resolveExecutable(executableName: String, jdkHome: File): File =
    File(contentsHome(jdkHome), "bin/$executableName" + EXECUTABLE_SUFFIX)

package com.install4j.jdk

import com.install4j.api.Util
import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile
import com.install4j.windows.pe.PeFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import xmlwise.Plist
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlin.jvm.JvmField

/**
 * Utilities for locating and validating JDK homes.
 */
object JdkHomes {
    private val EXECUTABLE_SUFFIX = if (Util.isWindows()) ".exe" else ""

    /**
     * The relative path to the contents of a JDK's .app directory on macOS.
     */
    const val CONTENTS_DIR = "Contents"

    /**
     * The relative path to the home directory inside a JDK's .app directory on macOS.
     */
    const val MAC_HOME_DIR = "Contents/Home"

    /**
     * The relative path to the MacOS directory inside a JDK's .app directory on macOS.
     */
    const val MACOS_DIR = "Contents/MacOS"

    /**
     * The relative location of libjli on macOS.
     */
    const val LIBJLI_PATH = "Contents/MacOS/libjli.dylib"

    /**
     * The relative location of Info.plist on macOS.
     */
    const val INFO_PLIST_PATH = "Contents/Info.plist"

    /**
     * The directory name for JRE directories.
     */
    const val JRE_DIR_NAME = "jre"

    /**
     * The relative path to the JRE directory inside a JDK's .app directory on macOS.
     */
    const val MAC_JRE_PATH = "Contents/Home/jre"

    /**
     * The name of the release file in JDK and JRE homes.
     */
    const val RELEASE_FILE_NAME = "release"

    /**
     * The directory name for JDK modules.
     */
    const val JMODS_DIR_NAME = "jmods"

    /**
     * Value indicating that the operating system or architecture is unknown.
     */
    const val UNKNOWN_VALUE = "unknown"

    /**
     * Standardized Darwin platform prefix.
     */
    const val MACOS_PREFIX = "macos-"

    @JvmField
    val EXCLUDED_MODULES = setOf("java.desktop", "jdk.pack")

    /**
     * Returns the platform string ("<os>-<architecture>") of the currently running environment.
     * macOS is identified as Intel in any case.
     *
     * @return the platform string of the currently running environment
     */
    @JvmStatic
    fun currentPlatform(): String = when {
        // The 64-bit Windows check must come before the generic Windows check.
        Util.is64BitWindows() -> CommonPlatforms.WINDOWS_AMD64
        Util.isWindows() -> CommonPlatforms.WINDOWS_X86
        Util.isMacOS() -> CommonPlatforms.MACOS_AMD64
        else -> CommonPlatforms.LINUX_AMD64
    }

    /**
     * Detects the platform string ("<os>-<architecture>") of the JDK or JRE installation in the specified directory.
     * On Windows, bin/java.exe is inspected to distinguish between x86 and amd64.
     * On macOS, the result is always the Intel platform.
     * Other platforms are only distinguished by name.
     *
     * @param jdkHome the JDK home to detect the platform of.
     * @return the platform string of the passed JDK.
     */
    @JvmStatic
    fun detectPlatform(jdkHome: File): String = when {
        Util.isWindows() -> {
            val javaFile = File(jdkHome, "bin/java.exe")
            try {
                when {
                    // A missing java.exe is treated as amd64.
                    javaFile.isFile && !PeFile.is64Bit(javaFile) -> CommonPlatforms.WINDOWS_X86
                    else -> CommonPlatforms.WINDOWS_AMD64
                }
            } catch (e: Exception) {
                // If the executable can't be inspected, amd64 is assumed.
                e.printStackTrace()
                CommonPlatforms.WINDOWS_AMD64
            }
        }

        Util.isMacOS() -> CommonPlatforms.MACOS_AMD64
        // Outside Windows and macOS, only the OS name is returned, without an architecture.
        Util.isLinux() -> "linux"
        Util.isSolaris() -> "solaris"
        Util.isAix() -> "aix"
        else -> "unix"
    }

    /**
     * Returns the platform string ("<os>-<architecture>") of the JDK or JRE bundle in the specified location,
     * as read from its release information.
     *
     * @param jreBundleFile the JDK or JRE bundle to read the platform of.
     * @return the platform string of the passed bundle, or "unknown".
     */
    @JvmStatic
    fun readBundlePlatform(jreBundleFile: File): String =
        JdkResolver.getPlatformInfo(jreBundleFile)?.let(::normalizePlatform)
            ?: readReleaseLines(jreBundleFile)
                ?.let { lines ->
                    getReleaseFileProperties(lines, "OS_NAME", "OS_ARCH")
                        ?.joinToString(separator = "-", transform = { it?.lowercase() ?: UNKNOWN_VALUE })
                        ?.let(::normalizePlatform)
                }
            ?: UNKNOWN_VALUE

    /**
     * Order matters. "-x86_64" becomes "-amd64" before the Darwin prefix is replaced, and the lazy
     * regex stops at the first hyphen. For example, "darwin-x86_64" becomes "darwin-amd64", then
     * "macos-amd64".
     */
    private fun normalizePlatform(platform: String): String = platform
        .replace("unknown-unknown", UNKNOWN_VALUE)
        .replace("-x86_64", "-amd64")
        .replace("-i586", "-x86")
        .replace("-i686", "-x86")
        .replace(Regex("darwin.*?-"), MACOS_PREFIX)

    /**
     * Determines the version of the given JDK or JRE bundle.
     */
    @JvmStatic
    fun readBundleVersion(jreBundleFile: File): String =
        JdkResolver.getVersionInfo(jreBundleFile)
            ?: readReleaseLines(jreBundleFile)
                ?.let { lines -> getReleaseFileProperty(lines, "JAVA_VERSION") }
            ?: UNKNOWN_VALUE

    /**
     * Returns null when no release information can be found. The caller then falls back to
     * "unknown".
     */
    private fun readReleaseLines(file: File): List<String>? {
        if (!file.isDirectory) {
            // For a non-directory bundle, a file named "release" beside it wins over the archive
            // contents.
            val directlyNamed = file.resolveSibling(RELEASE_FILE_NAME)
            if (directlyNamed.exists()) {
                return directlyNamed.readLines()
            }
            if (JdkArchiveDetector.detect(file) == JdkArchiveExtractor.TAR_GZ) {
                FileInputStream(file).use { fis ->
                    val tarIn = TarArchiveInputStream(GZIPInputStream(BufferedInputStream(fis)))
                    // Only an entry named exactly "release" at the archive root matches. Scanning
                    // stops at the first one.
                    return generateSequence { tarIn.nextTarEntry }
                        .firstOrNull { it.name == RELEASE_FILE_NAME }
                        ?.let { entry ->
                            val result = ByteArray(entry.size.toInt())
                            // readFully reads exactly the entry's size from the current tar entry.
                            DataInputStream(tarIn).readFully(result)
                            String(result).lines()
                        }
                }
            }
            // A non-directory that is neither beside a release file nor a tar.gz yields null.
            return null
        }

        // A "jre" directory without its own release file uses its parent's. Otherwise
        // Contents/Home/release is preferred over a release file directly in the home.
        val releaseFile = file.resolve(RELEASE_FILE_NAME).let { direct ->
            val parent = file.parentFile.resolve(RELEASE_FILE_NAME)
            when {
                file.name == JRE_DIR_NAME && !direct.exists() && parent.exists() -> parent
                else -> file.resolve(MAC_JRE_PATH.replace("/jre", "/release")).takeIf(File::exists) ?: direct
            }
        }
        if (releaseFile.isFile) return releaseFile.readLines()

        // no release file in a macOS bundle: synthesize one, with the version taken from Info.plist
        if (MAC_HOME_DIR.let(file::resolve).isDirectory) return mutableListOf<String>().apply {
            add("OS_NAME=\"Darwin\"")
            add("OS_ARCH=\"x86_64\"")
            file.resolve(INFO_PLIST_PATH).takeIf(File::isFile)?.let { infoPlist ->
                (Plist.load(infoPlist)["JavaVM"] as? Map<*, *>)?.let {
                    (it["JVMVersion"] as? String)?.let { add("JAVA_VERSION=\"" + it + '"') }
                }
            }
        }
        return null
    }

    /**
     * Checks whether the passed JDK or JRE home denotes a JRE home.
     *
     * @param jdkHome the JDK or JRE home to check.
     * @return whether the passed JDK or JRE home denotes a JRE home.
     */
    @JvmStatic
    fun isJreHome(jdkHome: File): Boolean {
        // macContentsHome returns Contents/Home/jre only if it exists, otherwise Contents/Home.
        // This is therefore true only when Contents/Home/jre is a directory.
        val homeDir = macContentsHome(jdkHome)
        return homeDir.name == JRE_DIR_NAME && homeDir.isDirectory
    }

    /**
     * Resolves the JDK home to actually use. This will point to the home inside an .app JDK on macOS if one exists and if desired.
     *
     * @param jdkHome the JDK or JRE home to resolve.
     * @param preferMacContents whether to prefer the home inside an .app JDK on macOS.
     * @return the File to actually use as the JDK home.
     */
    @JvmStatic
    fun resolveJdkHome(jdkHome: File, preferMacContents: Boolean): File =
        when {
            // The passed home is kept unless the macOS contents home has both bin and lib.
            !preferMacContents || !hasBinAndLib(macContentsHome(jdkHome)) -> jdkHome
            else -> macContentsHome(jdkHome)
        }

    /**
     * Checks whether the passed File denotes a JDK home. If this method is called on a non-macOS system, only the passed File itself is checked; if you want macOS support, call [resolveJdkHome] first.
     *
     * @param jdkHome the JDK home to check
     * @return whether the passed File denotes a JDK home
     */
    @JvmStatic
    fun isJdkHome(jdkHome: File): Boolean =
        hasBinAndLib(jdkHome) || (Util.isMacOS() && hasBinAndLib(macContentsHome(jdkHome)))

    private fun hasBinAndLib(file: File): Boolean {
        val binDir = File(file, "bin")
        val libDir = File(file, "lib")
        return binDir.exists() && binDir.isDirectory && libDir.exists() && libDir.isDirectory
    }

    /**
     * Contents/Home/jre takes precedence over Contents/Home.
     */
    private fun macContentsHome(file: File): File = File(file, MAC_JRE_PATH)
        .takeIf(File::exists) ?: File(file, MAC_HOME_DIR)

    @JvmStatic
    fun toModuleNames(modules: Sequence<File>): List<String> = modules
        .filter {
            val name = it.name
            // Keeps only regular ".jmod" files and skips names starting with "._".
            !(!name.endsWith(".jmod") || name.startsWith("._") || it.isDirectory)
        }
        .map {
            val name = it.name
            val indexOfDot = name.lastIndexOf('.')
            when {
                indexOfDot == -1 -> name
                else -> name.substring(0, indexOfDot)
            }
        }
        .sorted()
        .toList()

    @JvmStatic
    fun contentsHomeOrSelf(jdkHome: File): File {
        // Only existence is checked, not whether this is a directory.
        val contentsHome = File(jdkHome, MAC_HOME_DIR)
        return if (contentsHome.exists()) contentsHome else jdkHome
    }

    /**
     * Returns the jmods directory for the given JDK home.
     *
     * @param jdkHome the JDK home.
     * @return the jmods directory for the given JDK home.
     */
    @JvmStatic
    fun findJmodsDir(jdkHome: File): File {
        val jmodsDir = File(jdkHome, JMODS_DIR_NAME)
        // jmods directly in the home wins. Otherwise it looks under Contents/Home, or under the
        // home again if that is absent.
        return if (jmodsDir.exists()) jmodsDir else File(contentsHomeOrSelf(jdkHome), JMODS_DIR_NAME)
    }

    /**
     * Returns a list of module names found in the given JDK home by inspecting the jmods directory. They are sorted alphabetically.
     *
     * @param jdkHome the JDK or JRE home.
     * @return a list of module names found in the given JDK/JRE home.
     */
    @JvmStatic
    fun listModules(jdkHome: File): List<String> = findJmodsDir(jdkHome).listFiles()?.asSequence()
        ?.let(JdkHomes::toModuleNames)
        ?: emptyList()

    /**
     * Null if there is no release information or no MODULES property. Values are split on single
     * spaces.
     */
    @JvmStatic
    fun readModulesProperty(jdkHome: File): List<String>? =
        readReleaseLines(jdkHome)?.let { lines ->
            getReleaseFileProperty(lines, "MODULES")?.split(" ")
        }

    /**
     * Parses the passed properties in the "release" file.
     *
     * @param lines the lines of the "release" file
     * @param propertyNames the properties to parse
     * @return the property values, or null for undefined properties
     */
    @JvmStatic
    fun getReleaseFileProperties(lines: List<String>, vararg propertyNames: String): List<String?>? =
        propertyNames.map { getReleaseFileProperty(lines, it) }

    /**
     * Parses a property in the "release" file.
     *
     * @param lines the lines of the "release" file
     * @param propertyName the property to parse
     * @return the property value, or null if the property is undefined
     */
    @JvmStatic
    fun getReleaseFileProperty(lines: List<String>, propertyName: String): String? {
        // The "=" keeps a name from matching a longer one, such as JAVA_VERSION against
        // JAVA_VERSION_DATE. The first matching line wins.
        val line = lines.firstOrNull { it.startsWith("$propertyName=") } ?: return null
        // Greedy match from the first to the last quote. For example, JAVA_VERSION="17.0.2" gives
        // 17.0.2. An unquoted value gives null.
        val match = Regex("\"(.*)\"").find(line) ?: return null
        return match.groupValues[1]
    }

    /**
     * Find the given executable name in the passed JDK home.
     *
     * @param executableName the name of the executable, without the ".exe" suffix.
     * @param jdkHome the JDK or JRE home where the executable should be searched.
     * @return the File to the specified executable.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @JvmStatic
    fun findExecutable(executableName: String, jdkHome: File): File =
        File(contentsHomeOrSelf(jdkHome), "bin/$executableName$EXECUTABLE_SUFFIX")

    /**
     * Checks whether a JDK home contains a java executable that fits the current platform.
     *
     * @param jdkHome the JDK home.
     * @return whether this is a JDK home with a fitting java executable inside.
     */
    @JvmStatic
    fun isValidJdk(jdkHome: File): Boolean = File(resolveJdkHome(jdkHome, Util.isMacOS()), "bin/java$EXECUTABLE_SUFFIX")
        .let {
            when {
                !it.isFile -> false

                // On macOS, any Mach-O java binary is accepted, whatever its architectures.
                Util.isMacOS() -> FatMachoFile.isAnyMacho(it.toPath())

                // a 32-bit Windows can only run a 32-bit executable
                Util.isWindows() -> Util.is64BitWindows() || !PeFile.is64Bit(it)

                else -> !FatMachoFile.isAnyMacho(it.toPath())
            }
        }

    /**
     * Checks whether the passed JDK home directory contains a modules file.
     *
     * @param jdkHome the JDK or JRE home file
     * @return whether [File] "modules" exists in [jdkHome].
     */
    @JvmStatic
    fun hasModulesFile(jdkHome: File): Boolean = File(contentsHomeOrSelf(jdkHome), "lib/modules").exists()

    @JvmStatic
    fun computeSha1Hex(function: (messageDigest: MessageDigest) -> Unit): String = MessageDigest.getInstance("SHA1").let { messageDigest ->
        messageDigest.update(CACHE_VERSION_BYTES)
        // The caller's updates always follow the cache-version bytes.
        function(messageDigest)
        // BigInteger drops leading zero digits, so the hex is left-padded to the full 40 digits of
        // a 20-byte SHA-1. The signum 1 keeps it non-negative.
        BigInteger(1, messageDigest.digest()).toString(16).padStart(40, '0')
    }

    @JvmStatic
    fun updateWithString(digest: MessageDigest, value: String) = digest.update(value.toByteArray())

    /**
     * Writes one byte: true as 1, false as 2. Changing either value changes every hash that
     * includes a boolean.
     */
    @Suppress("KotlinConstantConditions")
    @JvmStatic
    fun updateWithBoolean(digest: MessageDigest, value: Boolean) = digest.update((if (value) 1 else 2).toByte())

    /**
     * Mixed into every digest from computeSha1Hex before any caller data, so raising this value
     * changes every resulting hash.
     */
    private const val CACHE_VERSION = 3L
    /**
     * For 3 this is the single byte 0x03.
     */
    private val CACHE_VERSION_BYTES = BigInteger.valueOf(CACHE_VERSION).toByteArray()
}

package com.install4j.jdk.spi;

/**
 * Platform ids ("os-architecture") used by JDK providers and in the JRE cache.
 */
public final class CommonPlatforms {
    public static final String WINDOWS_AMD64 = "windows-amd64";
    public static final String WINDOWS_X86 = "windows-x86";
    public static final String LINUX_AMD64 = "linux-amd64";
    public static final String LINUX_X86 = "linux-x86";
    public static final String MACOS_AMD64 = "macos-amd64";
    public static final String MACOS_AARCH64 = "macos-aarch64";
    /**
     * A macOS build with both amd64 and aarch64 code.
     */
    public static final String MACOS_UNIVERSAL = "macos-universal";

    private CommonPlatforms() {
    }
}

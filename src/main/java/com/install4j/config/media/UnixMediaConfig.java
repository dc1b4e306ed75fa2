package com.install4j.config.media;

/**
 * The media files for Unix and Linux. They have no bitness of their own; requiring a 64-bit JRE
 * restricts their architecture to 64 bit.
 */
public interface UnixMediaConfig {
    Architecture getArchitecture();

    void setArchitecture(Architecture architecture);

    default boolean isRequire64Bit() {
        return getArchitecture() == Architecture.ONLY_64;
    }

    default void setRequire64Bit(boolean require64Bit) {
        setArchitecture(require64Bit ? Architecture.ONLY_64 : Architecture.BOTH);
    }
}

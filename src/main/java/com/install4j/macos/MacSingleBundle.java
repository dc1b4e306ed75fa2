package com.install4j.macos;

/**
 * A macOS single bundle media file, as the media builders implement it.
 */
public interface MacSingleBundle extends com.install4j.jdkdownload.macos.MacSingleBundle {
}

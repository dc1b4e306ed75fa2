package com.install4j.macos;

/**
 * A macOS single bundle media file, as the launcher builders implement it.
 */
public interface MacContext extends MacSingleBundle {
}

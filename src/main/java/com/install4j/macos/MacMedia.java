package com.install4j.macos;

import com.install4j.jdkdownload.macos.MacMediaFile;

/**
 * The build of a macOS media file, as the media builders implement it.
 */
public interface MacMedia extends MacMediaFile {
}

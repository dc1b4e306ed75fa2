package com.install4j.build.media;

import com.install4j.jdkdownload.layout.MediaLayout;

/**
 * The layout of an installation, as the launcher builders name it.
 */
public interface Builder extends MediaLayout {
}

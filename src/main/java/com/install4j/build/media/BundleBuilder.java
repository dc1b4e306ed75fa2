package com.install4j.build.media;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.layout.MacSingleBundleFiles;

/**
 * The layout of a macOS single bundle, as the launcher builders name it.
 */
public class BundleBuilder extends MacSingleBundleFiles implements Builder {
    public BundleBuilder(BuildContext context) {
        super(context);
    }
}

package com.install4j.jrebundle.macos;

import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jrebundle.MediaSetCompiler;

/**
 * The build of a macOS media file as the generation of its JRE bundle sees it. Unless an
 * overriding JDK names a platform, its bundles are made for Intel Macs.
 */
public class MacOsMediaSetCompiler extends MediaSetCompiler {
    public MacOsMediaSetCompiler(BuildContext buildContext) {
        super(buildContext);
    }

    @Override
    protected String getDefaultPlatform() {
        return CommonPlatforms.MACOS_AMD64;
    }
}

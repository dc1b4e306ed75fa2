package com.install4j.jrebundle.modules;

import com.install4j.config.launcher.LauncherConfigWrapper;
import com.install4j.jrebundle.MediaSetCompiler;

/**
 * Reads the module paths of the launchers of a media file that is being built, from the
 * distribution files of its project.
 */
public class ModuleBundleSource extends LauncherConfigWrapper {
    public ModuleBundleSource(MediaSetCompiler mediaSetCompiler) {
        super(mediaSetCompiler.getConfig());
    }
}

package com.install4j;

import java.io.File;

/**
 * A JRE bundle that the build generated from a JDK for a media file.
 *
 * @param bundleDir      the generated bundle: the only file in its directory of the generated
 *                       bundles, a .tar.gz archive of the JRE
 * @param targetPlatform the platform of the media file
 * @param bundlePlatform the platform of the JDK the JRE was made from
 */
public record GeneratedJreBundle(File bundleDir, String targetPlatform, String bundlePlatform) {
}

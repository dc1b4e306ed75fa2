package com.install4j.jdkdownload.macos;

import com.install4j.jrebundle.config.NotarizationTarget;
import com.melmedor.ProgressCallback;

import java.util.Set;

/**
 * The build of a macOS media file. After it has been written, the build may upload it for
 * notarization under its bundle ID.
 */
public interface MacMediaFile extends NotarizationTarget {
    /**
     * Whether the written media file is uploaded for notarization: the project asks for it and
     * the media file holds signed application bundles.
     */
    boolean isNotarizable();

    /**
     * Where the build of the media file logs.
     */
    ProgressCallback getProgress();

    /**
     * The SHA-256 digests of the binaries the build of the media file has signed. Copies of them
     * are not signed again, which would break the signatures of the bundles that hold them.
     */
    Set<String> getSignedFiles();
}

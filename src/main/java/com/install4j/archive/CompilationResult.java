package com.install4j.archive;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Results of compiling media files.
 */
public final class CompilationResult {

    private CompilationResult() {
    }

    /**
     * One media file of a build. Calling it completes the file (e.g. writes or signs it) and
     * returns it; wrappers add steps around an entry.
     */
    public interface Entry extends Callable<File> {
    }
}

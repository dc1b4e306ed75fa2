package com.install4j.jdkdownload;

/**
 * How a build runs, as chosen by the user of the IDE, the command line or the Gradle task.
 */
public class BuildOptions {
    private BuildType buildType = BuildType.REGULAR;
    private boolean verbose;
    private boolean fullBuild;
    private boolean skipSigning;
    private boolean skipMacBundle;
    private boolean keepTempFiles;
    private boolean compressionDisabled;

    public BuildType getBuildType() {
        return buildType;
    }

    public BuildOptions setBuildType(BuildType buildType) {
        this.buildType = buildType;
        return this;
    }

    /**
     * Whether the log shows the details of every step.
     */
    public boolean isVerbose() {
        return verbose;
    }

    public BuildOptions setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * A release build: every media file is built and compressed in turn, with all size
     * optimizations the project enables.
     */
    public boolean isFullBuild() {
        return fullBuild;
    }

    public BuildOptions setFullBuild(boolean fullBuild) {
        this.fullBuild = fullBuild;
        return this;
    }

    public boolean isSkipSigning() {
        return skipSigning;
    }

    public BuildOptions setSkipSigning(boolean skipSigning) {
        this.skipSigning = skipSigning;
        return this;
    }

    /**
     * Whether the macOS application bundles of macOS media files are left out, e.g. on a build
     * machine without the native tools.
     */
    public boolean isSkipMacBundle() {
        return skipMacBundle;
    }

    public BuildOptions setSkipMacBundle(boolean skipMacBundle) {
        this.skipMacBundle = skipMacBundle;
        return this;
    }

    /**
     * Whether the temporary directory is kept after the build, for inspecting it.
     */
    public boolean isKeepTempFiles() {
        return keepTempFiles;
    }

    public BuildOptions setKeepTempFiles(boolean keepTempFiles) {
        this.keepTempFiles = keepTempFiles;
        return this;
    }

    /**
     * Whether media files are written without compression, for faster test builds.
     */
    public boolean isCompressionDisabled() {
        return compressionDisabled;
    }

    public BuildOptions setCompressionDisabled(boolean compressionDisabled) {
        this.compressionDisabled = compressionDisabled;
        return this;
    }
}

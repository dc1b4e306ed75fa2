package com.install4j.jdkdownload;

/**
 * A build context whose media file carries a JRE bundle; its compression is started first
 * because it takes longest.
 */
public interface BundleBuildContext {
}

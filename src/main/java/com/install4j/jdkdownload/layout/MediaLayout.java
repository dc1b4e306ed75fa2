package com.install4j.jdkdownload.layout;

import com.melmedor.errors.LauncherException;

import org.jdom2.Element;

/**
 * How an installer lays the installation out on the target machine.
 */
public interface MediaLayout {
    /**
     * Where the installation's files go, relative to the installer's payload: "" or a path
     * ending with '/'.
     */
    String getFilesRoot();

    /**
     * A path relative to the installation as it is installed, e.g. a launcher's path.
     */
    String resolve(String path) throws LauncherException;

    /**
     * The description of the layout that the installer reads: the installation directory, the
     * files that need special treatment and, for a single bundle, the bundle.
     */
    Element createDescription() throws LauncherException;
}

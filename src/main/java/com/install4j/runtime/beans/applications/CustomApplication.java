package com.install4j.runtime.beans.applications;

import com.install4j.gui.views.installer.configtree.GenericApplicationWithPath;

/**
 * An application with its own screens and actions, installed with the product, such as an
 * updater. It has exactly the properties of an application with a path.
 */
public class CustomApplication extends GenericApplicationWithPath {
}

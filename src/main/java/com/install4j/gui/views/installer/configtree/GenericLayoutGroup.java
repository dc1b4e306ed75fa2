package com.install4j.gui.views.installer.configtree;

import com.install4j.gui.views.installer.groups.ExportLayoutManagerGroup;

/**
 * Stands for "any layout group" in the generated help topics: it has exactly the properties all
 * layout groups share.
 */
public class GenericLayoutGroup extends ExportLayoutManagerGroup {
}

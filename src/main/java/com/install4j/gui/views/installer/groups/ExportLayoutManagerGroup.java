package com.install4j.gui.views.installer.groups;

import com.install4j.runtime.beans.groups.LayoutManagerGroup;

/**
 * A layout group with only the properties all layout groups share. Its bean info is internal, so
 * it is not offered in the group library.
 */
public class ExportLayoutManagerGroup extends LayoutManagerGroup {
}

package com.install4j.gui.views.jdk

import com.install4j.jdk.spi.JdkCategoryNode

/**
 * A category of releases, shown with the folder icons of ReleaseTreeNode. Choosing it selects the
 * newest release of the category when the category has a key.
 */
class ReleaseCategoryNode(delegate: JdkCategoryNode) : ReleaseTreeNode<JdkCategoryNode>(delegate)

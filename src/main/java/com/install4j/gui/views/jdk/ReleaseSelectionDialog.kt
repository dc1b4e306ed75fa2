/*
 * A dialog shows a JDK provider's releases as a tree of categories and releases, and returns the
 * config key of the release the user picks. chooseRelease clears the tree for a new provider and
 * queues loadReleases. loadReleases fetches the releases under a progress display, turns them into
 * wrapper nodes with addNodes, and swaps in the new model on the event queue. The selectedProvider
 * field links these steps: it keeps the tree cached across calls and is reset when a load fails.
 * The cell renderer asks each wrapper node for its icons and its styled label.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.BaseDialog
import com.welneria.internal.gui.ScrollPaneWrapper
import com.welneria.internal.gui.GuiColors
import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.ProgressRunner
import com.welneria.internal.gui.tree.CustomTree
import com.welneria.internal.gui.tree.CustomTreeCellRenderer
import com.install4j.jdk.spi.JdkCategoryNode
import com.install4j.jdk.spi.JdkNode
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import com.install4j.DialogUtil
import com.jidesoft.swing.StyledLabelBuilder
import com.jidesoft.tree.StyledTreeCellRenderer
import java.awt.Component
import java.awt.EventQueue
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.Callable
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeSelectionModel
import net.miginfocom.swing.MigLayout

class ReleaseSelectionDialog(parentWindow: Window) : BaseDialog(parentWindow) {
    /**
     * Provider whose releases the tree holds or is loading; chooseRelease compares against it to
     * decide whether to reload.
     */
    private var selectedProvider : JdkProvider? = null

    private val tree : CustomTree = CustomTree()

    init {
        // With single selection, selectedReleaseNode only ever reads one path.
        tree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        tree.cellRenderer = ReleaseTreeCellRenderer()
        // The root is an empty unnamed node, so hiding it shows top-level categories and releases
        // directly.
        tree.isRootVisible = false
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // a double click on a release confirms the dialog
                if (e.clickCount == 2 && selectedReleaseNode?.isLeaf == true) {
                    performOk()
                }
            }
        })
        initDialog()
    }

    override fun getDialogTitle(): String {
        return "Select Release"
    }

    override fun getPreferredWidth(): Int {
        return 600
    }

    override fun getPreferredHeight(): Int {
        return 400
    }

    protected fun createContentPanel() : JPanel {
        val contentPanel = JPanel()
        contentPanel.layout = MigLayout("insets 0, wrap", "[grow]")
        contentPanel.add(ScrollPaneWrapper(tree), "grow, pushy")
        return contentPanel
    }

    override fun createContentComponent(): JComponent {
        return createContentPanel()
    }

    /**
     * Returns the configKey of the selected release, or null when the dialog is canceled or a
     * category or nothing is selected. The tree is rebuilt only when the provider differs from
     * the previous call. Otherwise the earlier tree and its selection are kept.
     */
    fun chooseRelease(jdkProvider: JdkProvider) : String? {
        if (selectedProvider != jdkProvider) {
            // An empty model is set at once so the previous provider's releases are not shown
            // while the new ones load.
            tree.model = DefaultTreeModel(DefaultMutableTreeNode())
            selectedProvider = jdkProvider
            // The load is deferred through the event queue, so it starts after the dialog begins
            // showing on the next line.
            EventQueue.invokeLater { loadReleases(jdkProvider) }
        }
        isVisible = true
        // The selection is read only after isVisible returns.
        val node = selectedReleaseNode
        return if (!isCanceled() && node != null && node.isLeaf) {
            node.delegate.configKey
        } else {
            null
        }
    }

    private val selectedReleaseNode : ReleaseTreeNode?
        get() = tree.selectionPath?.lastPathComponent as? ReleaseTreeNode

    private fun loadReleases(provider: JdkProvider) {
        ProgressRunner.runWithProgress("Getting releases ...", this@ReleaseSelectionDialog, Callable<Unit> {
            val rootNode = DefaultMutableTreeNode()
            try {
                // provider.releases is read inside the progress callable, and the nodes are built
                // on a detached root before any model swap.
                addNodes(provider.releases, rootNode)

                // The model swap is posted to the event queue, where Swing components are changed.
                EventQueue.invokeLater {
                    tree.model = DefaultTreeModel(rootNode)
                    // This resets the view to the top of the new tree.
                    tree.scrollRectToVisible(GuiUtil.ORIGIN_RECT)
                }

            } catch (e: Exception) {
                // The next chooseRelease for this provider loads again.
                selectedProvider = null
                e.printStackTrace()
                DialogUtil.showMessage(this@ReleaseSelectionDialog, "Error getting releases", e.toString(), JOptionPane.ERROR_MESSAGE)
            }
        })
    }

    /**
     * The method walks the nodes depth first. Categories become CategoryTreeNode with their
     * children added recursively, releases become ReleaseTreeNode leaves, and other node kinds are
     * dropped. For example, a category holding two releases becomes one category node with two
     * leaf children.
     */
    fun addNodes(jdkNodes: Collection<JdkNode>, parentTreeNode: DefaultMutableTreeNode) {
        jdkNodes.forEach {
            val treeNode : JdkNodeTreeNode<out JdkNode>? = when (it) {
                is JdkCategoryNode -> {
                    val treeNode = CategoryTreeNode(it)
                    addNodes(it.children, treeNode)
                    treeNode
                }
                is JdkReleaseNode -> ReleaseTreeNode(it)
                else -> null
            }
            if (treeNode != null) {
                parentTreeNode.add(treeNode)
            }
        }
    }

    private open class JdkNodeTreeNode<T : JdkNode>(val delegate: T) : DefaultMutableTreeNode() {
        open fun customizeTreeRenderer(renderer: StyledTreeCellRenderer) {
            renderer.closedIcon = Icons.FOLDER_CLOSED
            renderer.openIcon = Icons.FOLDER_OPEN
            // An empty category is a leaf, so it gets the open-folder icon rather than a release
            // icon.
            renderer.leafIcon = Icons.FOLDER_OPEN
        }

        open fun customizeLabel(styledLabelBuilder: StyledLabelBuilder) {
            styledLabelBuilder.add(delegate.displayName)
        }

        /**
         * This keeps the node's plain text equal to the display name used in its label.
         */
        override fun toString(): String = delegate.displayName
    }

    private class CategoryTreeNode(delegate: JdkCategoryNode) : JdkNodeTreeNode<JdkCategoryNode>(delegate)
    private class ReleaseTreeNode(delegate: JdkReleaseNode) : JdkNodeTreeNode<JdkReleaseNode>(delegate) {
        override fun customizeTreeRenderer(renderer: StyledTreeCellRenderer) {
            renderer.closedIcon = Icons.JDK_RELEASE
            renderer.openIcon = Icons.JDK_RELEASE
            renderer.leafIcon = Icons.JDK_RELEASE
        }

        override fun customizeLabel(styledLabelBuilder: StyledLabelBuilder) {
            super.customizeLabel(styledLabelBuilder)
            // For example, platforms linux-x64 and windows-x64 give " [linux-x64, windows-x64]",
            // with ", " as the default separator.
            val platforms = delegate.platforms.joinToString(prefix = " [", postfix = "]")
            styledLabelBuilder.add(platforms, GuiColors.SECONDARY)
        }
    }

    private class ReleaseTreeCellRenderer : CustomTreeCellRenderer() {
        override fun getTreeCellRendererComponent(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component {
            if (value is JdkNodeTreeNode<*>) {
                // The icons are set before the super call so they apply to this cell. Every node
                // sets all three icons because the renderer is shared between rows.
                value.customizeTreeRenderer(this)
            }
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus)
            return this
        }

        override fun customizeStyledLabel(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
            // The renderer is reused for every row, so the previous cell's style ranges are
            // cleared first.
            clearStyleRanges()
            val styledLabelBuilder = StyledLabelBuilder()
            if (value is JdkNodeTreeNode<*>) {
                value.customizeLabel(styledLabelBuilder)
            }
            styledLabelBuilder.configure(this)
        }
    }
}

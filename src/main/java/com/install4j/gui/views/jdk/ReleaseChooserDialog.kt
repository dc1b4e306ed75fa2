/*
 * Shows a tree of a JDK provider's releases and returns the config key of the chosen entry.
 * chooseConfigKey clears and refills the tree only when the provider changes. fetchReleases loads
 * the releases under a progress runner, wraps them through addNodes and installs the model on the
 * event thread. The OK button and a double click both act on the current selection, and
 * updateOkButton enables OK for the same node kinds that chooseConfigKey turns into a key.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.BaseDialog
import com.welneria.internal.gui.ProgressRunner
import com.welneria.internal.gui.ScrollPaneWrapper
import com.welneria.internal.gui.tree.CustomTree
import com.welneria.internal.gui.tree.CustomTreeCellRenderer
import com.install4j.Install4JApplication
import com.install4j.jdk.spi.JdkCategoryNode
import com.install4j.jdk.spi.JdkNode
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import com.install4j.DialogUtil
import com.jidesoft.swing.StyledLabelBuilder
import net.miginfocom.swing.MigLayout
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

class ReleaseChooserDialog(parentWindow: Window) : BaseDialog(parentWindow) {

    private val releaseTree = CustomTree()
    private var jdkProvider: JdkProvider? = null

    override fun getDialogTitle(): String = "Select Release"
    override fun getPreferredWidth(): Int = 600
    override fun getPreferredHeight(): Int = 400

    init {
        with(releaseTree.selectionModel) {
            selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        }
        releaseTree.cellRenderer = ReleaseTreeCellRenderer()
        releaseTree.isRootVisible = false
        releaseTree.showsRootHandles = true

        releaseTree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // A double click confirms only on a release node, not on a category.
                if (event.clickCount == 2 && getSelectedReleaseNode() != null) {
                    performOk()
                }
            }
        })
        releaseTree.addTreeSelectionListener {
            updateOkButton()
        }
        initDialog()
    }

    protected fun createContentPanel(): JPanel {
        return JPanel().apply {
            layout = MigLayout("insets 0, wrap", "[grow]")
            add(ScrollPaneWrapper(releaseTree), "grow, pushy")
        }
    }

    override fun createContentComponent(): JComponent = createContentPanel()

    fun chooseConfigKey(provider: JdkProvider): String? {
        // The same provider keeps its loaded tree. A new provider first gets an empty model, so
        // the previous provider's releases are not shown, and its fetch is queued on the event
        // queue instead of running inside this call.
        if (jdkProvider != provider) {
            releaseTree.model = DefaultTreeModel(DefaultMutableTreeNode())
            jdkProvider = provider
            EventQueue.invokeLater {
                fetchReleases(provider)
            }
        }
        updateOkButton()
        isVisible = true
        // A release leaf yields its configKey. A category with key "17" yields "17/latest". A
        // category without a key, no selection, or cancel yields null.
        return if (isCanceled())
            null
        else
            when (val node = getSelectedNode()) {
                is ReleaseNode -> if (node.isLeaf) node.delegate.configKey else null
                is ReleaseCategoryNode -> node.delegate.categoryKey?.let { "$it/latest" }
                null -> null
            }

    }

    private fun getSelectedNode(): ReleaseTreeNode<*>? = releaseTree.selectionPath?.lastPathComponent as? ReleaseTreeNode<*>
    private fun getSelectedReleaseNode(): ReleaseNode? = releaseTree.selectionPath?.lastPathComponent as? ReleaseNode

    private class ReleaseTreeCellRenderer : CustomTreeCellRenderer() {
        /**
         * Each node sets all three icons before the super call, because one renderer serves every
         * row and would otherwise keep the previous row's icons.
         */
        override fun getTreeCellRendererComponent(tree: JTree, value: Any, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
            if (value is ReleaseTreeNode<*>) {
                value.customizeRenderer(this)
            }
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
            return this
        }

        override fun customizeStyledLabel(tree: JTree, value: Any, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
            // Style ranges left from the previously rendered row are cleared before the node
            // rebuilds its label.
            clearStyleRanges()
            val builder = StyledLabelBuilder()
            if (value is ReleaseTreeNode<*>) {
                value.customizeLabel(builder)
            }
            builder.configure(this)
        }
    }

    private fun fetchReleases(provider: JdkProvider) {
        ProgressRunner.runWithProgress("Getting releases ...", this@ReleaseChooserDialog, Callable<Unit> {
            val top = DefaultMutableTreeNode()
            try {
                val currentTimeMillis = System.currentTimeMillis()
                val nodes = provider.getReleases()
                addNodes(nodes, top)
                val end = System.currentTimeMillis() - currentTimeMillis
                // In demo mode a fetch under 2000 ms is followed by a full 2000 ms sleep, so a 500
                // ms fetch ends after about 2500 ms.
                if (Install4JApplication.isDemoMode() && end < 2000) {
                    Thread.sleep(2000)
                }
                // The tree is built off the event thread and only installed on it, then scrolled
                // to the top.
                EventQueue.invokeLater {
                    releaseTree.model = DefaultTreeModel(top)
                    releaseTree.scrollRectToVisible(GuiUtil.ORIGIN_RECT)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the tree keeps the empty model set in chooseConfigKey, and the error
                // text is shown in a message dialog.
                DialogUtil.showMessage(this@ReleaseChooserDialog, "Error getting releases", e.toString(), JOptionPane.ERROR_MESSAGE)
            }
        })
    }

    /**
     * Recurses depth first: a category's children are attached to its wrapper before the wrapper
     * goes under the parent. Nodes that are neither category nor release are dropped, while a
     * category with no children is still added.
     */
    fun addNodes(nodes: Collection<JdkNode>, parentTreeNode: DefaultMutableTreeNode) {
        nodes.forEach {
            val treeNode = when (it) {
                is JdkCategoryNode -> ReleaseCategoryNode(it).also { newNode -> addNodes(it.getChildren(), newNode) }
                is JdkReleaseNode -> ReleaseNode(it)
                else -> null
            }
            if (treeNode != null) {
                parentTreeNode.add(treeNode)
            }
        }
    }

    private fun updateOkButton() {
        val okButton = getOkButton()
        okButton.isEnabled = when (val node = getSelectedNode()) {
            is ReleaseNode -> node.isLeaf
            is ReleaseCategoryNode -> node.delegate.categoryKey != null
            null -> false
        }
    }
}

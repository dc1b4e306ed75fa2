/*
 * Shows the JRE bundle settings step: a JDK release row above a titled "Included Modules" panel
 * with three numbered explanations, a modules button and an editable module list. loadSettings
 * fills the JDK panel and the module list from the project's jreBundlesDefaultConfig, and
 * saveSettings writes both back into that same config object. The three panel fields are assigned
 * in the init block, which calls initialize() only after all of them exist. JdkReleasePanel
 * reaches the step's protected focus listener through the companion.
 */
package com.install4j.gui.views.modules

import com.welneria.internal.gui.ComponentLayout
import com.welneria.internal.gui.HelpTextPanel
import com.welneria.internal.gui.StepLabel
import com.welneria.internal.gui.TextLabel
import com.install4j.gui.views.SettingsStepView
import com.install4j.gui.views.WelcomeView
import com.install4j.gui.views.jdk.JdkSourceConfigProvider
import com.install4j.gui.views.jdk.JreBundlesView
import com.install4j.jdk.JdkInfo

import java.awt.event.FocusListener

import javax.swing.JLabel
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

import org.intellij.lang.annotations.Language

class JreBundlesStep(section: WelcomeView) : SettingsStepView(section) {

    private val jdkPanel: JdkReleasePanel
    private val modulesPanel: JreBundlesModulesButton
    private val moduleList: ModuleListPanel

    override fun isScrollable() = false
    override fun getTitle() = TITLE
    override fun getDescription() =
        "In this step, you configure the JDK that will be used for generating JRE bundles that can be distributed with your media files."

    override fun layoutComponents() {
        super.layoutComponents()
        setupPanelLayout()
        // "wrap unrel" ends the row after the JDK panel with an unrelated-size gap, and "growy,
        // pushy" gives the modules panel all remaining height.
        add(jdkPanel, "wrap unrel")
        add(createModulesPanel(), "growy, pushy")
    }

    override fun loadSettings(everythingChanged: Boolean) {
        super.loadSettings(everythingChanged)

        val config = project.applicationConfig.jreBundlesDefaultConfig
        jdkPanel.loadFromConfig(config)
        val moduleSelection = config.modulesConfig
        // The list is filled from the live entries collection of the modules config, and
        // saveSettings writes back into that same collection.
        moduleList.loadEntries(moduleSelection.elements)
    }

    override fun saveSettings() {
        super.saveSettings()

        val config = project.applicationConfig.jreBundlesDefaultConfig
        jdkPanel.saveToConfig(config)
        val moduleSelection = config.modulesConfig
        moduleList.saveEntries(moduleSelection.elements)
    }

    private fun createModulesPanel(): JPanel {
        val modulesPanel = ComponentLayout.createTitledPanel("Included Modules")
        // Two columns: the narrow first holds the step numbers and the growing second holds titles
        // and the list; "wrap" without a count starts a new row once both columns are filled.
        modulesPanel.layout = MigLayout("insets 0, wrap", "[]unrel[grow]")

        // "spanx, split" lets the intro text span both columns and share its cell with the modules
        // button added next, so both sit on one line.
        modulesPanel.add(
            TextLabel("Which modules are included in a JRE bundle is determined from 3 sources, separately for each media file. "),
            "spanx, split"
        )
        // The local modulesPanel shadows the field, so this.modulesPanel is needed here to add the
        // modules button rather than the titled panel to itself.
        modulesPanel.add(this.modulesPanel, "wrap unrel")

        // The numbers 1 to 3 match the "3 sources" named in the intro line above.
        addInfoSection(
            modulesPanel,
            1,
            "The minimum module requirements of the install4j runtime",
            " Launchers created by install4j, including the installer, the uninstaller as well as generated launchers need\n            certain modules from the JDK in order to function. In particular, the <tt>java.desktop</tt> module is required\n            under all circumstances and cannot be excluded."
        )
        addInfoSection(
            modulesPanel,
            2,
            "The module graph of all included launchers",
            "Starting with the modules that are configured on the module paths of all included launchers,\n                install4j will build a module graph and include all transitively required modules from the JDK ."
        )
        addInfoSection(
            modulesPanel,
            3,
            "Selected additional modules",
            """
Modules can be included from the selected JDK or from external JMOD files.<p>
            Selecting modules manually is required if the classpath is used instead of the module path.<p>
            Platform-specific modules can be configured on the "Bundled JRE"
            step of the media wizard.
""".trimIndent()
        )

        // "skip" leaves the step-number column empty so the list lines up under the section titles
        // in the growing column.
        modulesPanel.add(moduleList, "skip, grow, pushy")

        return modulesPanel
    }

    private fun addInfoSection(
        modulesPanel: JPanel,
        number: Int,
        title: String,
        @Language("HTML") description: String
    ) {
        // "newline unrel" starts each section on a fresh row after an unrelated gap; the step
        // label fills the first column and the title with its help text follows it.
        modulesPanel.add(createStepLabel(number), "newline unrel")
        HelpTextPanel.addWithHelp(JLabel(title), modulesPanel, description)
    }

    private fun createStepLabel(number: Int): StepLabel {
        val label = StepLabel(0)
        label.setStep(number)
        return label
    }

    companion object {
        const val TITLE = "JRE Bundles"

        // Gives the JDK panel access to the step's protected focus listener
        fun getFocusListener(step: JreBundlesStep): FocusListener = step.focusListener

        // Gives the JDK panel's listeners the stored JDK provider and release
        fun getJreBundlesConfig(step: JreBundlesStep) = step.project.applicationConfig.jreBundlesDefaultConfig
    }

    init {
        jdkPanel = JdkReleasePanel(this, section, section)
        modulesPanel = JreBundlesModulesButton(this)

        // The provider's getter reads jreBundlesDefaultConfig from the project on every access
        // rather than keeping the object found at construction, and the base config it hands out
        // is the section's project.
        moduleList = ModuleListPanel(this, section, object : JdkSourceConfigProvider {
            override val jdkSourceConfig: JdkInfo
                get() = project.applicationConfig.jreBundlesDefaultConfig
            override fun getBaseConfig() = section.project
        }).apply {
            // Carries ModuleListPanel.modified() events, fired under CONFIG_MODIFIED, to the
            // project, which is then marked modified.
            addPropertyChangeListener(ModuleListPanel.CONFIG_MODIFIED, JreBundlesView.ConfigModifiedListener(section.frame))
        }

        // Called last, once all three panels are assigned.
        initialize()
    }
}

/*
 * Settings step that edits the project's default JRE-bundle JDK settings in
 * project.applicationConfig.jreBundlesDefaultConfig. It has a release row for choosing the JDK
 * provider and release, and a titled panel that explains the three sources of included modules and
 * holds a selector for extra modules. loadSettings copies that config into the release panel and
 * selector, and saveSettings writes them back. The modules button and the nested panels read the
 * same config live from the project, so they see whatever was saved last. validateSettings rejects
 * a blank JDK release when built media files need a generated bundle or no minimum Java version is
 * set.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.annotations.HtmlText
import com.welneria.internal.gui.ComponentLayout
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.HelpTextPanel
import com.welneria.internal.gui.StepLabel
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.config.ConfigBean
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.config.ProjectConfig
import com.install4j.config.jdk.JreBundlesConfig
import com.install4j.config.jre.JreBundleSource
import com.install4j.config.launcher.LauncherConfig
import com.install4j.gui.Project
import com.install4j.gui.views.SettingsStepView
import com.install4j.gui.views.WelcomeView
import com.install4j.gui.views.common.ReleaseFieldBase
import com.install4j.jdk.JdkInfo
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class JreBundlesView(view: WelcomeView) : SettingsStepView(view) {

    /**
     * Added at the end of the release row by JdkReleasePanel.layoutComponents.
     */
    private val jreDefaultSource = JreDefaultJdkSource()
    private val jdkReleasePanel = JdkReleasePanel(view.frame, view)
    /**
     * Each accessor reads jreBundlesDefaultConfig from the project on every call instead of
     * keeping a reference.
     */
    private val modulesPanel = object : IncludedModulesButton() {
        override fun getInstallerFrame(): Project = this@JreBundlesView.mainWindow

        val jdkSourceConfig: JreBundlesConfig
            get() = project.applicationConfig.jreBundlesDefaultConfig

        override fun getJdkInfo(): JdkInfo = jdkSourceConfig

        override fun getLauncherConfigs(): List<LauncherConfig> = project.launchersConfig.items

        override fun getModuleElements(): List<ConfigBean> = jdkSourceConfig.modulesConfig.elements

        // Saves the view first, so the shared config holds the current release and module entries
        // before the base class handles the change.
        override fun onChanged() {
            this@JreBundlesView.saveSettings()
            super.onChanged()
        }
    }
    /**
     * The config source's getter returns the view's current project each time it is read.
     */
    private val moduleSelector = ModuleSelector(this, view, object : ProjectConfigSource {
        override val baseConfig: ProjectConfig
            get() = project
    }).apply {
        // Any configModified event from the selector flags the project frame as modified; the
        // listener ignores the event's old and new values.
        addPropertyChangeListener("configModified", ConfigModifiedListener(view.frame))
    }

    /**
     * Placed after the property initializers, so every panel above already exists when
     * initialize() runs.
     */
    init {
        initialize()
    }

    override fun isStepOptional(): Boolean {
        return false
    }

    override fun getTitle(): String {
        return TITLE
    }

    override fun getDescription(): String {
        return "In this step, you configure the JDK that will be used for generating JRE bundles that can be distributed with your media files."
    }

    /**
     * A blank JDK source name fails in two cases: a media set in the build uses a GENERATED JRE
     * bundle, or no minimum Java version is configured. Otherwise the base validation decides. For
     * example, a blank source with media files skipped and a minimum version of 11 falls through
     * to super.validateSettings().
     */
    override fun validateSettings(): Boolean {
        if (jdkReleasePanel.getSourceName().isBlank()) {
            if (!project.mediaFileSet.isSkipMediaFiles) {
                // media sets that take part in the build
                val mediaSets = project.mediaFileSet.mediaFiles.filter { project.mediaFileSet.isAllMediaSets || project.mediaFileSet.selectedMediaSets.contains(it) }
                // any() on an empty list is false, so with no included media sets only the
                // minimum-version check below can fail.
                if (mediaSets.any { it.jreBundleConfig.source == JreBundleSource.GENERATED }) {
                    showError("No JDK release has been specified.\n\nSome media files that will be built are configured to include a generated JRE bundle.", jdkReleasePanel.releaseTextField)
                    return false
                }
            }
            // Runs whether or not media files are skipped, once the generated-bundle check has
            // passed.
            val javaMinVersion = project.applicationConfig.getJavaMinVersion(false)
            if (javaMinVersion.isBlank()) {
                showError("No JDK release has been specified.\n\nInstead of specifying a JRE release, you can also configure the minimum Java version in the \"Search Sequence\" step.", jdkReleasePanel.releaseTextField)
                return false
            }
        }
        return super.validateSettings()
    }

    /**
     * The release row comes first with an unrelated gap below it; the modules panel then takes the
     * remaining vertical space through growy and pushy.
     */
    override fun layoutComponents() {
        super.layoutComponents()
        setupPanelLayout()
        add(jdkReleasePanel, "wrap unrel")
        add(createModulesPanel(), "growy, pushy")
    }

    /**
     * Copies the config into the panels when the step is shown; saveSettings does the reverse.
     */
    override fun loadSettings(firstTime: Boolean) {
        super.loadSettings(firstTime)
        val jdkSourceConfig = project.applicationConfig.jreBundlesDefaultConfig
        // Both targets read the one config object fetched above.
        jdkReleasePanel.loadFromConfig(jdkSourceConfig)
        moduleSelector.loadElements(jdkSourceConfig.modulesConfig.elements)
    }

    /**
     * Writes the view state into jreBundlesDefaultConfig.
     */
    override fun saveSettings() {
        // The base settings are saved first, then the release panel and selector write into the
        // same config object; modulesPanel.onChanged also triggers this path.
        super.saveSettings()
        val jdkSourceConfig = project.applicationConfig.jreBundlesDefaultConfig
        jdkReleasePanel.saveToConfig(jdkSourceConfig)
        moduleSelector.saveElements(jdkSourceConfig.modulesConfig.elements)
    }

    private fun createModulesPanel(): JPanel {
        val modulesPanel = ComponentLayout.createTitledPanel("Included Modules")
        // Two columns: the numbered step labels go in the first, and the section titles with help
        // and the selector go in the growing second.
        modulesPanel.setLayout(MigLayout("insets 0, wrap", "[]unrel[grow]"))
        modulesPanel.add(TextLabel("Which modules are included in a JRE bundle is determined from 3 sources, separately for each media file. "), "spanx, split")
        modulesPanel.add(this.modulesPanel, "wrap unrel")
        addSection(modulesPanel, 1, "The minimum module requirements of the install4j runtime", """Launchers created by install4j, including the installer, the uninstaller as well as generated launchers need
            certain modules from the JDK in order to function. In particular, the <tt>java.desktop</tt> module is required
            under all circumstances and cannot be excluded.""".trimIndent())
        addSection(modulesPanel, 2, "The module graph of all included launchers", """Starting with the modules that are configured on the module paths of all included launchers,
                install4j will build a module graph and include all transitively required modules from the JDK .""".trimIndent())
        addSection(modulesPanel, 3, "Selected additional modules", """Modules can be included from the selected JDK or from external JMOD files.<p>
            Selecting modules manually is required if the classpath is used instead of the module path.</p><p>
            Platform-specific modules can be configured on the "Bundled JRE"
            step of the media wizard.</p>""")
        // skip leaves the step-number column empty, so the selector lines up under the section
        // titles.
        modulesPanel.add(moduleSelector, "skip, grow, pushy")
        return modulesPanel
    }

    /**
     * Each section starts on a new row with an unrelated gap: the numbered label, then the title
     * label with its HTML help attached by HelpTextPanel.
     */
    private fun addSection(modulesPanel: JPanel, step: Int, title: String, @HtmlText helpText: String) {
        modulesPanel.add(createStepLabel(step), "newline unrel")
        HelpTextPanel.addWithHelp(JLabel(title), modulesPanel, helpText)
    }

    private fun createStepLabel(step: Int): StepLabel {
        // The number shown is the one set by setStep; createModulesPanel passes 1, 2 and 3.
        val stepLabel = StepLabel(0)
        stepLabel.setStep(step)
        return stepLabel
    }

    /**
     * Marks the frame modified on any property change it receives; here it is registered only for
     * configModified.
     */
    internal class ConfigModifiedListener(private val frame: Project) : PropertyChangeListener {
        override fun propertyChange(event: PropertyChangeEvent) {
            frame.setModified(true)
        }
    }

    private inner class JdkReleasePanel(private val frame: Project, fieldWrapper: TextFieldWrapper) : JdkChooserPanel(fieldWrapper) {
        override fun getLayoutConstraints(): String {
            // Adds a leading column for the "JDK release:" label that layoutComponents puts before
            // the base components.
            return "[]" + super.getLayoutConstraints()
        }

        override fun layoutComponents() {
            add(JLabel("JDK release:"))
            super.layoutComponents()
            add(jreDefaultSource)
        }

        override fun createJdkSelector(): JdkProviderComboBox {
            val comboBox = super.createJdkSelector()
            comboBox.addActionListener(object : ActionListener {
                override fun actionPerformed(e: ActionEvent?) {
                    val id = comboBox.selectedProvider.id
                    // Only a provider whose id differs from the stored jdkProviderId marks the
                    // view modified, so choosing the saved provider again does not flag a change.
                    if (id != project.applicationConfig.jreBundlesDefaultConfig.jdkProviderId) {
                        this@JreBundlesView.modified()
                    }
                }
            })
            return comboBox
        }

        override fun createReleaseTextField(): ExtendedTextField {
            val textField = super.createReleaseTextField()
            textField.addFocusListener(getFocusListener())
            // the outer view's frame: this panel's own frame is not set yet while
            // JdkChooserPanel's constructor calls this method
            textField.addKeyListener(object : ReleaseFieldBase(this@JreBundlesView.mainWindow) {
                // Reads the stored release from the config each time it is asked, not a value
                // captured when the field was built.
                override fun getRelease(): String {
                    return project.applicationConfig.jreBundlesDefaultConfig.getJdkRelease(false)
                }
            })
            return textField
        }

        override fun setReleaseText(text: String?) {
            super.setReleaseText(text)
            // Every release text set is followed by saveSettings(), so the new text reaches the
            // config at once.
            saveSettings()
        }

        @HtmlText
        override fun getHelpText(): String {
            val existingHelpText = super.getHelpText()
            // Adds a paragraph to the base help text; the result is HTML, as the annotation marks.
            return existingHelpText + "<p>For all media files that are configured to use a generated bundle on the \"Bundled JRE\" step,\n" +
                    "                        the selected JDK will be downloaded for the corresponding platform and the required modules will be linked into\n" +
                    "                        a JRE.</p>"
        }

    }

    /**
     * Each read returns jreBundlesDefaultConfig, which serves directly as the JdkInfo.
     */
    internal inner class JreDefaultJdkSource : JdkSourceBase() {
        override val defaultJdk: JdkInfo
            get() = project.applicationConfig.jreBundlesDefaultConfig
    }

    companion object {
        const val TITLE: String = "JRE Bundles"
    }
}

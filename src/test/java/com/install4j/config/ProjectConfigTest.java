/*
 * Saves ProjectConfig objects in a temporary directory, reloads them and compares what comes back.
 * loadFromPath with null gives an untitled project from the template; save writes it to a file,
 * and loadFromPath with that path reads it again. Getters taking false return a path as stored,
 * while true returns it resolved against the project file's directory. Further tests drive Save As
 * through the IDE's Project frame on the event dispatch thread and check bean serialization
 * failures through the static BeanConfig.throwOnError flag. Others run the SerializedBeanFilter
 * upgrade step on a hand-built element and check the errors for files that cannot be loaded.
 */
package com.install4j.config;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.ExternalParametrization;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.ParametrizationMode;
import com.install4j.config.beans.ScreenConfig;
import com.install4j.config.jdk.JreBundlesConfig;
import com.install4j.config.options.CodeSigningConfig;
import com.install4j.config.options.KeyStoreType;
import com.install4j.config.variables.VariableValue;
import com.install4j.gui.Project;
import com.install4j.gui.views.media.Pages;
import com.install4j.jdkdownload.ProjectData;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.beans.screens.FormScreen;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The project file as the IDE's New, Save and Open use it: a project from the template, edited,
 * saved and loaded again.
 */
class ProjectConfigTest {
    @TempDir
    File dir;

    @Test
    void newProjectEditedSavedAndLoadedKeepsItsValues() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(null);
        assertTrue(project.isUntitled());
        InstallerSettings settings = project.getInstallerSettings();
        settings.setJavaMinVersion("11.0.1");
        settings.setJavaMaxVersion("11");
        settings.setPrincipalLanguageId("de");
        settings.getAdditionalLanguageIds().add("fr");
        settings.setMediaDir("out/media");
        settings.setCompressionLevel(3);
        CodeSigningConfig signing = settings.getCodeSigningConfig();
        signing.setMacEnabled(true);
        signing.setMacPkcs12File("certs/mac.p12");
        signing.setWindowsEnabled(true);
        // PKCS #11 as the Windows key source comes with its library and slot, and all three must
        // survive the round trip.
        signing.setWindowsKeySource(KeyStoreType.PKCS11);
        signing.setWindowsPkcs11Library("lib/pkcs11.so");
        signing.setWindowsPkcs11Slot(2);
        settings.getJreBundlesDefaultConfig().setJdkProviderId("Zulu");
        settings.getJreBundlesDefaultConfig().setJdkRelease("17.0.2+8");
        // Compiler variables are saved as well and found again by name after loading.
        project.getCompilerVariables().getVariables().add(new VariableValue("myVar", "hello"));
        File file = new File(dir, "p.install4j");
        project.save(file);

        ProjectConfig loaded = ProjectConfig.loadFromPath(file.getPath());
        assertFalse(loaded.isUntitled());
        // A freshly loaded project starts unmodified and records its canonical file.
        assertFalse(loaded.isModified());
        assertEquals(file.getCanonicalFile(), loaded.getFile());
        InstallerSettings read = loaded.getInstallerSettings();
        assertEquals("11.0.1", read.getJavaMinVersion(false));
        assertEquals("11", read.getJavaMaxVersion(false));
        assertEquals("de", read.getPrincipalLanguageId());
        assertEquals(List.of("fr"), read.getAdditionalLanguageIds());
        assertEquals("out/media", read.getMediaDir(false));
        assertEquals(3, read.getCompressionLevel());
        CodeSigningConfig readSigning = read.getCodeSigningConfig();
        assertTrue(readSigning.isMacEnabled());
        assertEquals("certs/mac.p12", readSigning.getMacPkcs12File(false));
        assertTrue(readSigning.isWindowsEnabled());
        assertEquals(KeyStoreType.PKCS11, readSigning.getWindowsKeySource());
        assertEquals("lib/pkcs11.so", readSigning.getWindowsPkcs11Library(false));
        assertEquals(2, readSigning.getWindowsPkcs11Slot());
        JreBundlesConfig jreBundles = read.getJreBundlesDefaultConfig();
        assertEquals("Zulu", jreBundles.getJdkProviderId());
        assertEquals("17.0.2+8", jreBundles.getJdkRelease(false));
        VariableValue variable = loaded.getCompilerVariables().findVariable("myVar");
        assertEquals("hello", variable.getValue());
    }

    /**
     * Save As into another directory rewrites relative paths so they still name the same files; in
     * the IDE, a Save after it keeps them, and the saved project is unmodified.
     */
    @Test
    void saveAsElsewhereKeepsRelativePathsOnTheSameFiles() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(null);
        project.getInstallerSettings().setMediaDir("out/media");
        project.getInstallerSettings().getCodeSigningConfig().setMacPkcs12File("certs/mac.p12");
        File original = new File(dir, "p.install4j");
        project.save(original);
        File moved = new File(dir, "sub/deeper/p.install4j");
        moved.getParentFile().mkdirs();
        try {
            // Pages.onEdt runs the lambda on the Swing event dispatch thread and returns its
            // value. The project must still report unmodified after Save As, a plain Save with a
            // null file and applyData pushing the view's data back.
            assertFalse(Pages.onEdt(() -> {
                Project frame = new Project();
                frame.openProject(original);
                frame.saveProject(moved);
                frame.saveProject(null);
                frame.getRootViewPanel().applyData(new ProjectData(frame.getProject()));
                return frame.getProject().isModified();
            }));
        } finally {
            // The frames are disposed even when an assertion inside fails, so no window outlives
            // the test.
            Pages.disposeWindows();
        }

        ProjectConfig loaded = ProjectConfig.loadFromPath(moved.getPath());
        InstallerSettings settings = loaded.getInstallerSettings();
        // moved lies two levels below dir, so out/media is rewritten as ../../out/media; new
        // File(...).getPath() gives that path with the platform's separator.
        assertEquals(new File("../../out/media").getPath(), settings.getMediaDir(false));
        assertEquals(new File(dir, "out/media").getCanonicalFile(), new File(settings.getMediaDir(true)).getCanonicalFile());
        // The key store path is rewritten the same way and still resolves to dir/certs/mac.p12.
        assertEquals(new File(dir, "certs/mac.p12").getCanonicalFile(), new File(settings.getCodeSigningConfig().getMacPkcs12File(true)).getCanonicalFile());
    }

    /**
     * Beans are written by their config's encoder, which names the bean class of a failure; a
     * ticked external parametrization of a form component comes back on loading.
     */
    @Test
    void formComponentsKeepTheirExternalParametrization() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(null);
        // Builds a minimal bean tree: an application holding a form screen, which holds a text
        // field; only the text field carries an external parametrization.
        ApplicationConfig application = new ApplicationConfig(project, new InstallerApplication());
        ScreenConfig screen = new ScreenConfig(project, new FormScreen());
        FormComponentConfig field = new FormComponentConfig(project, new TextfieldComponent());
        ExternalParametrization parametrization = field.getExternalParametrization();
        parametrization.setUseExternalParametrization(true);
        parametrization.setName("user");
        parametrization.setMode(ParametrizationMode.INCLUDE);
        parametrization.setPropertyNames(List.of("labelText"));
        screen.getFormComponentConfigs().add(field);
        application.getBeanConfigs().add(screen);
        ConfigSettings.of(project).getApplications().add(application);
        File file = new File(dir, "p.install4j");
        project.save(file);

        // Reading back walks the same path: first application, first bean config, first form
        // component.
        ScreenConfig readScreen = (ScreenConfig) ConfigSettings.of(ProjectConfig.loadFromPath(file.getPath())).getApplications().get(0).getBeanConfigs().get(0);
        ExternalParametrization read = ((BeanConfig<?>) readScreen.getFormComponentConfigs().get(0)).getExternalParametrization();
        assertTrue(read.isUseExternalParametrization());
        assertEquals("user", read.getName());
        assertEquals(ParametrizationMode.INCLUDE, read.getMode());
        assertEquals(List.of("labelText"), read.getPropertyNames());

        // Giving Unencodable a non-null File makes its encoding fail; the failure becomes an
        // exception only while throwOnError is true.
        Unencodable unencodable = new Unencodable();
        unencodable.setFile(dir);
        screen.getFormComponentConfigs().add(new FormComponentConfig(project, unencodable));
        BeanConfig.throwOnError = true;
        try {
            // The message names the bean class, Unencodable, not the property that failed.
            RuntimeException failure = assertThrows(RuntimeException.class, () -> project.save(file));
            assertEquals("Serialization error for bean class " + Unencodable.class.getName(), failure.getMessage());
        } finally {
            // throwOnError is static, so it is reset in finally to keep it from affecting other
            // tests.
            BeanConfig.throwOnError = false;
        }
    }

    /**
     * A form component with a property XMLEncoder cannot write.
     */
    public static class Unencodable extends TextfieldComponent {
        /**
         * Setting this field to a non-null value is what makes the save in
         * formComponentsKeepTheirExternalParametrization fail.
         */
        private File file;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

    /**
     * An edit marks the project modified even when it has no installer beans.
     */
    @Test
    void editedProjectWithoutBeansHasModifiedChildren() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(null);
        // The template has no applications, so the check rests on setModified alone.
        assertTrue(ConfigSettings.of(project).getApplications().isEmpty());
        project.setModified(true);
        assertTrue(project.hasModifiedChildren());
    }

    /**
     * The upgrade filter unwraps java/object in the whole serialized bean, also after a nested one.
     */
    @Test
    void serializedBeanIsConvertedAfterANestedBean() throws Exception {
        // The first child is an empty nested serializedBean, and the property with the java/object
        // wrapper follows it. After filtering, void must be the property's first child, so both
        // wrappers were removed even though the property comes after the nested bean.
        Element root = new SAXBuilder().build(new StringReader("<install4j><serializedBean><serializedBean/>"
                + "<property><java><object class=\"A\"><void property=\"x\"/></object></java></property></serializedBean></install4j>")).getRootElement();
        new SerializedBeanFilter().filter(root);
        assertEquals("void", root.getChild("serializedBean").getChild("property").getChildren().get(0).getName());
    }

    @Test
    void unreadableFilesGiveTheLoadersError() throws Exception {
        File garbage = write("garbage.install4j", "not a project");
        // Text that is not XML at all gives the parser's JDOMException unchanged.
        assertThrows(JDOMException.class, () -> ProjectConfig.loadFromPath(garbage.getPath()));

        File otherRoot = write("other.install4j", "<settings/>");
        JDOMException wrongRoot = assertThrows(JDOMException.class, () -> ProjectConfig.loadFromPath(otherRoot.getPath()));
        assertTrue(wrongRoot.getMessage().endsWith("is not a install4j project file"), wrongRoot.getMessage());

        // A formatVersion beyond what this version reads is rejected with an IOException that
        // quotes the version attribute.
        File newer = write("newer.install4j", "<install4j version=\"99.0\" formatVersion=\"99\"/>");
        IOException tooNew = assertThrows(IOException.class, () -> ProjectConfig.loadFromPath(newer.getPath()));
        assertTrue(tooNew.getMessage().endsWith("was written by a newer version (99.0) and cannot be opened"), tooNew.getMessage());

        // A missing file gives an IOException rather than a new project.
        assertThrows(IOException.class, () -> ProjectConfig.loadFromPath(new File(dir, "missing.install4j").getPath()));
    }

    private File write(String name, String content) throws IOException {
        // Writes content under name in the temporary directory, for the load-error cases.
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }
}

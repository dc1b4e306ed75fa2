package com.melmedor.launcher;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * The executable part of a launcher: the file that is generated and how it starts Java.
 */
public class LauncherConfig extends ConfigBean {
    private static final String APPLICATION_NAME = "applicationName";
    private static final String SPLASH_IMAGE = "splashImage";

    private final ExecutableSettings executable;
    private final JavaInvocation javaInvocation;
    private final Application application = new Application();
    private final StartupSettings startupSettings = new StartupSettings();

    public LauncherConfig(ConfigRoot projectContext) {
        super(projectContext);
        executable = new ExecutableSettings(projectContext);
        javaInvocation = new JavaInvocation(projectContext);
    }

    public ExecutableSettings getExecutable() {
        return executable;
    }

    public JavaInvocation getJavaInvocation() {
        return javaInvocation;
    }

    /**
     * The same object as getJavaInvocation, under the name module code uses.
     */
    public JavaInvocation getJavaConfig() {
        return javaInvocation;
    }

    public Application getApplication() {
        return application;
    }

    public StartupSettings getStartupSettings() {
        return startupSettings;
    }

    /**
     * Replaces the variables in the Java invocation, so the values can be used without the
     * project.
     */
    public void prepare() {
        javaInvocation.prepare();
    }

    /**
     * A copy that can be changed without affecting this config.
     */
    public LauncherConfig copy() {
        LauncherConfig copy = new LauncherConfig(getProjectContext());
        copy.executable.copyFrom(executable);
        copy.javaInvocation.copyFrom(javaInvocation);
        copy.application.name = application.name;
        copy.startupSettings.enabled = startupSettings.enabled;
        copy.startupSettings.splashImage = startupSettings.splashImage;
        return copy;
    }

    /**
     * Writes into the launcher's element.
     */
    @Override
    public void writeXml(Element element) {
        executable.writeXml(element);
        writeAttribute(element, APPLICATION_NAME, application.name, "");
        writeAttribute(element, SPLASH_IMAGE, startupSettings.splashImage, "");
        javaInvocation.writeXml(element);
    }

    @Override
    public void readXml(Element element) {
        executable.readXml(element);
        application.name = readString(element, APPLICATION_NAME, application.name);
        startupSettings.splashImage = readString(element, SPLASH_IMAGE, startupSettings.splashImage);
        startupSettings.enabled = !startupSettings.splashImage.isEmpty();
        javaInvocation.readXml(element);
    }

    /**
     * The name of the application the launcher starts, for messages of the launcher; the
     * executable's name when empty.
     */
    public class Application {
        private String name = "";

        public String getName(boolean resolve) {
            return name.isEmpty() ? executable.getName(resolve) : resolveText(name, resolve);
        }

        public void setName(String name) {
            this.name = name == null ? "" : name;
        }
    }

    /**
     * What the launcher shows while Java starts: a splash image, if enabled.
     */
    public class StartupSettings {
        private boolean enabled;
        private String splashImage = "";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getSplashImage(boolean resolve) {
            return resolveFilePath(splashImage, resolve);
        }

        public void setSplashImage(String splashImage) {
            this.splashImage = splashImage == null ? "" : splashImage;
        }
    }
}

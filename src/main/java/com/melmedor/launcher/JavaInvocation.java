/*
 * Holds a launcher's Java start settings: three strings and two path lists, read from and written
 * to a child element named "java" of the launcher's element. The getters that take resolve pass
 * each value through resolveText, and the path getters build a new list to do so. prepare writes
 * the resolved values back into the fields. copyFrom takes over another instance's values without
 * sharing its lists.
 */
package com.melmedor.launcher;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * How a launcher starts Java: the main class, its arguments, the VM parameters and the class and
 * module paths, whose entries are relative to the installation directory.
 */
public class JavaInvocation extends ConfigBean {
    private static final String ELEMENT = "java";
    private static final String MAIN_CLASS = "mainClass";
    private static final String ARGUMENTS = "arguments";
    private static final String VM_PARAMETERS = "vmParameters";
    private static final String CLASS_PATH = "classPath";
    private static final String MODULE_PATH = "modulePath";

    private String mainClass = "";
    private String arguments = "";
    private String vmParameters = "";
    /**
     * Final and handed out by getClassPath(), so callers edit this list in place, and copies must
     * refill it instead of replacing it.
     */
    private final List<String> classPath = new ArrayList<>();
    private final List<String> modulePath = new ArrayList<>();

    public JavaInvocation(ConfigRoot projectContext) {
        super(projectContext);
    }

    public String getMainClass(boolean resolve) {
        return resolveText(mainClass, resolve);
    }

    public void setMainClass(String mainClass) {
        // Null is stored as "", so the string fields are never null when writeXml or resolveText
        // gets them.
        this.mainClass = mainClass == null ? "" : mainClass;
    }

    /**
     * Arguments as on a command line; quoted words keep their spaces.
     */
    public String getArguments(boolean resolve) {
        return resolveText(arguments, resolve);
    }

    public void setArguments(String arguments) {
        this.arguments = arguments == null ? "" : arguments;
    }

    public String getVmParameters(boolean resolve) {
        return resolveText(vmParameters, resolve);
    }

    public void setVmParameters(String vmParameters) {
        this.vmParameters = vmParameters == null ? "" : vmParameters;
    }

    /**
     * The live class path list.
     */
    public List<String> getClassPath() {
        return classPath;
    }

    /**
     * Returns a new list on each call, so changing it does not change the stored class path.
     */
    public List<String> getClassPath(boolean resolve) {
        return resolveAll(classPath, resolve);
    }

    /**
     * The live module path list.
     */
    public List<String> getModulePath() {
        return modulePath;
    }

    public List<String> getModulePath(boolean resolve) {
        return resolveAll(modulePath, resolve);
    }

    private List<String> resolveAll(List<String> entries, boolean resolve) {
        List<String> result = new ArrayList<>();
        for (String entry : entries) {
            result.add(resolveText(entry, resolve));
        }
        return result;
    }

    /**
     * Replaces the variables in all values.
     */
    void prepare() {
        // Afterwards the getters with false return the resolved text, and a later writeXml stores
        // that text instead of the variables.
        mainClass = getMainClass(true);
        arguments = getArguments(true);
        vmParameters = getVmParameters(true);
        // The resolved list is built before the clear because resolveAll reads from classPath
        // itself; clearing first would leave both lists empty.
        List<String> resolvedClassPath = getClassPath(true);
        classPath.clear();
        classPath.addAll(resolvedClassPath);
        List<String> resolvedModulePath = getModulePath(true);
        modulePath.clear();
        modulePath.addAll(resolvedModulePath);
    }

    @Override
    public void writeXml(Element element) {
        Element javaElement = new Element(ELEMENT);
        writeAttribute(javaElement, MAIN_CLASS, mainClass, "");
        writeAttribute(javaElement, ARGUMENTS, arguments, "");
        writeAttribute(javaElement, VM_PARAMETERS, vmParameters, "");
        writeList(javaElement, CLASS_PATH, classPath, new ArrayList<>());
        writeList(javaElement, MODULE_PATH, modulePath, new ArrayList<>());
        addChildIfNotEmpty(javaElement, element);
    }

    @Override
    public void readXml(Element element) {
        // Without a "java" child, every field keeps its current value.
        Element javaElement = element.getChild(ELEMENT);
        if (javaElement != null) {
            mainClass = readString(javaElement, MAIN_CLASS, mainClass);
            arguments = readString(javaElement, ARGUMENTS, arguments);
            vmParameters = readString(javaElement, VM_PARAMETERS, vmParameters);
            readList(javaElement, CLASS_PATH, classPath);
            readList(javaElement, MODULE_PATH, modulePath);
        }
    }

    void copyFrom(JavaInvocation other) {
        mainClass = other.mainClass;
        arguments = other.arguments;
        vmParameters = other.vmParameters;
        // Cleared and refilled rather than assigned, so the two instances never share one list and
        // later edits to other do not show here.
        classPath.clear();
        classPath.addAll(other.classPath);
        modulePath.clear();
        modulePath.addAll(other.modulePath);
    }
}

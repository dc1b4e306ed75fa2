package com.install4j.config.beans;

import com.melmedor.config.ConfigItem;
import com.install4j.config.IdentifiableConfig;
import com.install4j.config.Project;

import org.jdom2.Element;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A configured element of the installer part of a project, such as an application, screen, action,
 * form component, group or folder. Every config has an ID that is unique in the running program.
 */
public abstract class ConfigBean extends ConfigItem implements IdentifiableConfig {
    private static final String[] BEAN_INFO_PACKAGES = {
            "com.install4j.gui.views.installer.beaninfos.groups"
    };
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<Class<?>, BeanInfo> beanInfos = new ConcurrentHashMap<>();

    private final Project project;
    private String id = String.valueOf(lastId.incrementAndGet());
    private String customId = "";
    private boolean enabled = true;

    protected ConfigBean(Project project) {
        super(project);
        this.project = project;
    }

    /**
     * Adds the bean-info packages to the Introspector search path, so that java.beans tools such
     * as XMLEncoder find the installer bean infos too.
     */
    public static void initialize() {
        List<String> searchPath = new ArrayList<>(Arrays.asList(Introspector.getBeanInfoSearchPath()));
        for (String beanInfoPackage : BEAN_INFO_PACKAGES) {
            if (!searchPath.contains(beanInfoPackage)) {
                searchPath.add(beanInfoPackage);
            }
        }
        Introspector.setBeanInfoSearchPath(searchPath.toArray(new String[0]));
    }

    /**
     * Returns the explicit bean info of the class or of its nearest superclass that has one, looked
     * for next to the class and in the bean-info packages. Abstract bean infos and those without a
     * public no-argument constructor are skipped. Without
     * any, the bean info comes from introspecting the class. Bean infos are cached per class.
     */
    public static BeanInfo findBeanInfo(Class<?> beanClass) {
        return beanInfos.computeIfAbsent(beanClass, ConfigBean::lookUpBeanInfo);
    }

    private static BeanInfo lookUpBeanInfo(Class<?> beanClass) {
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            BeanInfo beanInfo = instantiateBeanInfo(c.getName() + "BeanInfo");
            for (String beanInfoPackage : BEAN_INFO_PACKAGES) {
                if (beanInfo == null) {
                    beanInfo = instantiateBeanInfo(beanInfoPackage + "." + c.getSimpleName() + "BeanInfo");
                }
            }
            if (beanInfo != null) {
                return beanInfo;
            }
        }
        try {
            return Introspector.getBeanInfo(beanClass, Object.class);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BeanInfo instantiateBeanInfo(String className) {
        Class<?> beanInfoClass;
        try {
            beanInfoClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (!BeanInfo.class.isAssignableFrom(beanInfoClass) || Modifier.isAbstract(beanInfoClass.getModifiers())) {
            return null;
        }
        try {
            return (BeanInfo) beanInfoClass.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    public Project getProject() {
        return project;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * A numeric ID, as read from a project file, is never handed out again to a new config.
     */
    public void setId(String id) {
        this.id = id;
        if (!id.isEmpty() && id.length() < 10 && id.chars().allMatch(c -> c >= '0' && c <= '9')) {
            lastId.accumulateAndGet(Integer.parseInt(id), Math::max);
        }
    }

    /**
     * An ID the user gave the config; empty if none.
     */
    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The custom ID if there is one, otherwise the ID.
     */
    public String getDisplayedId() {
        return customId.isEmpty() ? id : customId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Installer configs are written and read together with their beans, as one tree, by the
     * project's installer sections; they have no XML of their own.
     */
    @Override
    public void writeXml(Element element) {
    }

    @Override
    public void readXml(Element element) {
    }

    public abstract ConfigType getType();

    /**
     * The class whose bean info describes this config's properties.
     */
    protected Class<?> getBeanClass() {
        return getClass();
    }

    public BeanInfo getBeanInfo() {
        return findBeanInfo(getBeanClass());
    }
}

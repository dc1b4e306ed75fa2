package com.install4j.config.beans;

import com.install4j.config.Project;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A config that holds a bean instance, for example a screen or an action bean. Its properties are
 * those of the bean, as described by the bean's bean info.
 */
public abstract class BeanConfig<T> extends ConfigBean {
    /**
     * Whether a bean that cannot be serialized aborts the save; otherwise the error is printed and
     * saving goes on.
     */
    public static boolean throwOnError = false;

    private final T bean;
    private String fixedName = "";
    private ExternalParametrization externalParametrization;

    protected BeanConfig(Project project, T bean) {
        super(project);
        this.bean = bean;
    }

    /**
     * Selects configs, for example when a project is searched for an action.
     */
    public interface Criteria {
        boolean matches(BeanConfig config);
    }

    /**
     * Makes the bean infos known to the java.beans tools before beans are encoded.
     */
    public static void ensureInitialized() {
        initialize();
    }

    public BeanInfo getOrInstantiateBeanInfo() {
        return getBeanInfo();
    }

    public String getBeanClassName() {
        return getBeanClass().getName();
    }

    /**
     * The class loader that knows the bean's class.
     */
    public ClassLoader getCustomCodeClassLoader() {
        return getBeanClass().getClassLoader();
    }

    public T getBean() {
        return bean;
    }

    /**
     * Same as getBean: the bean is created together with its config, so it always exists.
     */
    public T getOrInstantiateBean() {
        return bean;
    }

    @Override
    protected Class<?> getBeanClass() {
        return bean.getClass();
    }

    /**
     * The name the user gave this config. When there is none, withDefault selects between the
     * display name of the bean info and the empty string.
     */
    public String getFixedName(boolean withDefault) {
        if (withDefault && fixedName.trim().isEmpty()) {
            return getBeanInfo().getBeanDescriptor().getDisplayName();
        }
        return fixedName;
    }

    public void setFixedName(String fixedName) {
        this.fixedName = fixedName;
    }

    /**
     * Created on first use, with the bean's property names as the default selection.
     */
    public ExternalParametrization getExternalParametrization() {
        if (externalParametrization == null) {
            List<String> propertyNames = new ArrayList<>();
            for (PropertyDescriptor descriptor : getBeanInfo().getPropertyDescriptors()) {
                propertyNames.add(descriptor.getName());
            }
            externalParametrization = new ExternalParametrization(propertyNames);
        }
        return externalParametrization;
    }

    /**
     * A deep copy with the same ID, name and settings. The bean is copied by serialization, so it
     * must be serializable.
     */
    public BeanConfig<T> copy() {
        BeanConfig<T> copy = createCopy(copyBean(bean));
        copy.setId(getId());
        copy.setCustomId(getCustomId());
        copy.setEnabled(isEnabled());
        copy.fixedName = fixedName;
        if (externalParametrization != null) {
            copy.externalParametrization = new ExternalParametrization(externalParametrization);
        }
        return copy;
    }

    /**
     * Returns a new config of this class for the given bean, with copies of any child configs.
     */
    protected abstract BeanConfig<T> createCopy(T bean);

    /**
     * Copies each config of the list.
     */
    protected static List<BeanConfig> copyAll(List<BeanConfig> configs) {
        List<BeanConfig> copies = new ArrayList<>();
        for (BeanConfig config : configs) {
            copies.add(config.copy());
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    private static <B> B copyBean(B bean) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject((Serializable) bean);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (B) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + bean.getClass().getName(), e);
        }
    }

    @Override
    public String toString() {
        return getFixedName(true);
    }
}

package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;

/**
 * Descriptor for a String property that holds an expression or script. The return type and the
 * parameters the script receives are kept as descriptor values.
 */
public class ScriptPropertyDescriptor extends Install4JPropertyDescriptor {
    public static final String ATTRIBUTE_RETURN_TYPE = "scriptReturnType";
    public static final String ATTRIBUTE_PARAMETERS = "scriptParameters";

    protected ScriptPropertyDescriptor(String propertyName, Class<?> beanClass, String displayName, String description) throws IntrospectionException {
        super(propertyName, beanClass, displayName, description);
    }

    /**
     * A null parameter array means the script gets no parameters besides the standard ones.
     */
    public static ScriptPropertyDescriptor create(String propertyName, Class<?> beanClass, String displayName, String description,
                                                  Class<?> returnType, ScriptParameter[] parameters) {
        ScriptPropertyDescriptor descriptor;
        try {
            descriptor = new ScriptPropertyDescriptor(propertyName, beanClass, displayName, description);
        } catch (IntrospectionException e) {
            throw missingProperty(propertyName, beanClass, e);
        }
        descriptor.setValue(ATTRIBUTE_RETURN_TYPE, returnType);
        descriptor.setValue(ATTRIBUTE_PARAMETERS, parameters != null ? parameters : new ScriptParameter[0]);
        return descriptor;
    }
}

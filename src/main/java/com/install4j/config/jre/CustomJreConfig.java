/*
 * Adds a vmOptions string to the JRE settings of JreConfig and stores it through the
 * writeAttributes and readAttributes hooks, after the superclass has handled its own attributes on
 * the same element.
 */
package com.install4j.config.jre;

import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * JRE requirements of an installer that also passes its own VM options.
 */
public class CustomJreConfig extends JreConfig {
    private static final String VM_OPTIONS = "vmOptions";
    private String vmOptions = "";

    public CustomJreConfig(ConfigRoot projectContext) {
        super(projectContext);
    }

    public String getVmOptions() {
        return vmOptions;
    }

    public void setVmOptions(String vmOptions) {
        fireStringPropertyChange(VM_OPTIONS, this.vmOptions, vmOptions);
        this.vmOptions = vmOptions;
    }

    @Override
    protected void writeAttributes(Element jreElement) {
        super.writeAttributes(jreElement);
        // Written with "" as the default; when the attribute is absent, reading keeps the current
        // value.
        writeAttribute(jreElement, VM_OPTIONS, vmOptions, "");
    }

    @Override
    protected void readAttributes(Element jreElement) {
        super.readAttributes(jreElement);
        vmOptions = readString(jreElement, VM_OPTIONS, vmOptions);
    }
}

// A small stand-in for org.gjt.jclasslib.structures.attributes.ModuleAttribute (jclasslib), written
// from its callers: only the requires entries of a module-info class.
package org.gjt.jclasslib.structures.attributes;

/**
 * The Module attribute of a module-info class.
 */
public class ModuleAttribute {
    private final RequiresEntry[] requiresEntries;

    public ModuleAttribute(RequiresEntry[] requiresEntries) {
        this.requiresEntries = requiresEntries;
    }

    /**
     * One entry per "requires" directive, in declaration order.
     */
    public RequiresEntry[] getRequiresEntries() {
        return requiresEntries.clone();
    }

    /**
     * A "requires" directive; its index points to a CONSTANT_Module entry with the module name.
     */
    public static class RequiresEntry {
        private final int index;

        public RequiresEntry(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}

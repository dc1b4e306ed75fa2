// A small stand-in for the commercial JIDE Grids class com.jidesoft.grid.EditorContext, written
// from its callers: the name that selects which registered cell editor edits a property.
package com.jidesoft.grid;

/**
 * Names an editor variant for a value type. Two contexts with the same name are equal, so a
 * context can be used as a registry key.
 */
public class EditorContext {
    private final String name;

    public EditorContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorContext && name.equals(((EditorContext) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

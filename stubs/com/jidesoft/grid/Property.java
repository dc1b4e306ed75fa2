// A small stand-in for the commercial JIDE Grids class com.jidesoft.grid.Property, written from its
// callers: a row of a property sheet with name, display name, description, category, value type,
// editor context and child properties. Values are read and written by subclasses.
package com.jidesoft.grid;

/**
 * One property of a property sheet. Child properties are shown under it and may depend on its
 * value.
 */
public abstract class Property extends ExpandableRow {
    private String name;
    private String displayName;
    private String description;
    private String category;
    private Class<?> type;
    private EditorContext editorContext;
    private boolean categoryRow;

    protected Property() {
    }

    protected Property(String name, String description, Class<?> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the name when no display name was set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Class<?> getType() {
        return type;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    /**
     * True for the heading rows a property sheet inserts for each category; such rows carry no
     * value.
     */
    public boolean isCategoryRow() {
        return categoryRow;
    }

    public void setCategoryRow(boolean categoryRow) {
        this.categoryRow = categoryRow;
    }
}

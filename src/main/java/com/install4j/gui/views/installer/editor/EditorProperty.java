package com.install4j.gui.views.installer.editor;

import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.io.Serializable;

/**
 * A property sheet row whose value is read and written by the subclass rather than through a bean
 * property. The type bound keeps setValue(T) apart from the grid's setValue(Object).
 */
public abstract class EditorProperty<T extends Serializable> extends Property {
    private final Integer order;
    private String editorName;
    private EditorContext editorContext;
    private VisibilityDiscriminator visibilityCondition;

    public EditorProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    /**
     * Top-level rows are sorted by order; rows without one keep their place.
     */
    public EditorProperty(String name, Class<T> type, Integer order) {
        super(name, null, type);
        this.order = order;
    }

    public abstract T getDefaultValue();

    public abstract T getValue();

    public abstract void setValue(T value);

    /**
     * Entry point for table editors, which hand over values untyped.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        setValue((T) value);
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Names a special editor for the value, e.g. "properties" for a property-name list.
     */
    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    /**
     * Called with the bean and the parent row's value; the row is hidden when it returns false.
     */
    public VisibilityDiscriminator getVisibilityCondition() {
        return visibilityCondition;
    }

    public void setVisibilityCondition(VisibilityDiscriminator visibilityCondition) {
        this.visibilityCondition = visibilityCondition;
    }
}

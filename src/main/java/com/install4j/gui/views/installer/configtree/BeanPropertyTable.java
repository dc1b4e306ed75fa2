/*
 * Two-column property sheet that lists the editable properties of a config bean as an indented
 * tree of rows. initBean turns the bean info's descriptors into BeanProperty objects, nests those
 * with a parent attribute under an earlier property, lets subclasses append more, and sorts the
 * top level. updateRows then flattens the tree into the parallel rows and rowDepths lists,
 * skipping children whose parent value hides them. The inner table model reads and writes through
 * these lists, and each accepted edit rebuilds the rows and calls propertyChanged, so visibility
 * follows every change.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.api.beaninfo.Install4JPropertyDescriptor;
import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.install4j.api.beans.ExternalFile;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigBean;
import com.install4j.gui.views.installer.editor.EditorProperty;
import com.jidesoft.grid.Property;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Property sheet of one config. The rows come from the bean info of the config's bean: properties
 * with a parent property are nested under it and shown only while the parent's value makes them
 * visible.
 */
public class BeanPropertyTable<T extends ConfigBean> extends JTable {
    /**
     * Prefixed once per nesting level to a row's name, so a grandchild of a top-level property
     * starts with eight spaces.
     */
    private static final String INDENT = "    ";

    /**
     * Top-level properties only; nested ones hang inside their parent through addChild.
     */
    private final List<Property> properties = new ArrayList<>();
    /**
     * Visible rows in display order, kept index for index with rowDepths, which holds each row's
     * nesting depth; updateRows rebuilds both together.
     */
    private final List<Property> rows = new ArrayList<>();
    private final List<Integer> rowDepths = new ArrayList<>();
    private final PropertyTableModel tableModel = new PropertyTableModel();
    private T bean;
    /**
     * The object whose accessors the BeanProperty rows call: the instantiated bean of a
     * BeanConfig, or the config itself.
     */
    private Object target;

    public BeanPropertyTable() {
        setModel(tableModel);
    }

    public void setConfig(T config) {
        initBean(config);
    }

    public T getBean() {
        return bean;
    }

    /**
     * Rebuilds the rows for the given config; null empties the table. The property values are
     * those of the config's bean, or of the config itself if it holds no bean. Hidden and
     * read-only properties get no row. The parameter is not typed T so that a table of unknown
     * type can be re-initialized with its own getBean().
     */
    @SuppressWarnings("unchecked")
    public void initBean(ConfigBean bean) {
        // A running edit is ended first so its value is written through the old rows before they
        // are replaced.
        stopEditing();
        this.bean = (T) bean;
        properties.clear();
        if (bean != null) {
            target = bean instanceof BeanConfig ? ((BeanConfig<?>) bean).getOrInstantiateBean() : bean;
            Map<String, Property> byName = new HashMap<>();
            for (PropertyDescriptor descriptor : bean.getBeanInfo().getPropertyDescriptors()) {
                // A row needs both a getter to show the value and a setter to store edits, so
                // properties lacking either are skipped along with hidden ones.
                if (descriptor.isHidden() || descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null) {
                    continue;
                }
                BeanProperty property = new BeanProperty(descriptor, target);
                byName.put(descriptor.getName(), property);
                // A parent is found only if its descriptor came earlier in the array. A child
                // listed before its parent, or one whose parent was skipped, lands at the top
                // level instead. Without a parent attribute the key is null and finds nothing.
                Property parent = byName.get(descriptor.getValue(Install4JPropertyDescriptor.ATTRIBUTE_PARENT_PROPERTY));
                if (parent != null) {
                    parent.addChild(property);
                } else {
                    properties.add(property);
                }
            }
            // Subclass rows are added before sorting so their order values take effect.
            addProperties(properties);
            // The sort is stable: bean properties all rank 0 and keep descriptor order, while
            // EditorProperty rows move by their order. For example, an order of -1 puts a row
            // before every bean property and 1 puts it after them.
            properties.sort(Comparator.comparingInt(BeanPropertyTable::getOrder));
        }
        // This also runs for a null config, leaving the table with no rows.
        updateRows();
    }

    /**
     * Lets subclasses append rows that are not bean properties.
     */
    protected void addProperties(List<Property> properties) {
    }

    /**
     * Called after the user has changed the value of a row.
     */
    protected void propertyChanged(Property property) {
    }

    /**
     * All properties, each followed by its descendants, whether currently visible or not.
     */
    public List<Property> getProperties() {
        // Depth-first pre-order, so each parent comes directly before its own subtree.
        List<Property> all = new ArrayList<>();
        for (Property property : properties) {
            addWithDescendants(property, all);
        }
        return all;
    }

    /**
     * Adds the top-level rows; their children hang below them.
     */
    public void collectProperties(List<Property> list) {
        // Unlike getProperties, only the top level is added; descendants stay reachable through
        // each property's children.
        list.addAll(properties);
    }

    /**
     * The property shown in the given row.
     */
    public Property getPropertyAt(int row) {
        // Indexes the visible rows, not getProperties, so the same index can point to another
        // property after rows show or hide.
        return rows.get(row);
    }

    /**
     * Only these two property kinds carry a visibility rule; any other kind gives null, which
     * makes isVisible fall back to the parent's boolean value.
     */
    public static VisibilityDiscriminator getVisibilityDiscriminator(Property property) {
        if (property instanceof BeanProperty) {
            return ((BeanProperty) property).getVisibilityDiscriminator();
        } else if (property instanceof EditorProperty) {
            return ((EditorProperty<?>) property).getVisibilityCondition();
        }
        return null;
    }

    public void stopEditing() {
        if (isEditing()) {
            // stopCellEditing hands the editor value to setValueAt before the editor is removed.
            getCellEditor().stopCellEditing();
        }
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // A fresh editor is built per call and chosen by the row's property type; every type other
        // than boolean and enum gets a text field.
        Class<?> type = rows.get(row).getType();
        if (isBoolean(type)) {
            return new DefaultCellEditor(new JCheckBox());
        } else if (type.isEnum()) {
            // The combo box offers the enum's constants in declaration order.
            return new DefaultCellEditor(new JComboBox<>(type.getEnumConstants()));
        }
        return new DefaultCellEditor(new JTextField());
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Booleans in the value column render as a check box instead of the text true or false.
        if (column == 1 && isBoolean(rows.get(row).getType())) {
            return getDefaultRenderer(Boolean.class);
        }
        return super.getCellRenderer(row, column);
    }

    private static int getOrder(Property property) {
        // Only EditorProperty rows with a non-null order are ranked by it; everything else ranks
        // 0.
        if (property instanceof EditorProperty && ((EditorProperty<?>) property).getOrder() != null) {
            return ((EditorProperty<?>) property).getOrder();
        }
        return 0;
    }

    private void updateRows() {
        // Both lists are cleared together so a row index always finds its own depth.
        rows.clear();
        rowDepths.clear();
        addVisibleRows(properties, 0);
        // A full data change is fired because any number of rows may appear or vanish.
        tableModel.fireTableDataChanged();
    }

    /**
     * Rows passed in are always added; filtering happens one level down. As a result, a hidden
     * child also hides all of its descendants.
     */
    private void addVisibleRows(List<?> properties, int depth) {
        for (Object child : properties) {
            Property property = (Property) child;
            rows.add(property);
            rowDepths.add(depth);
            if (property.hasChildren()) {
                List<Object> visibleChildren = new ArrayList<>();
                for (Object grandChild : property.getChildren()) {
                    if (isVisible((Property) grandChild, property)) {
                        visibleChildren.add(grandChild);
                    }
                }
                addVisibleRows(visibleChildren, depth + 1);
            }
        }
    }

    /**
     * Without a discriminator, children of a boolean property show while it is selected and
     * children of other properties always show.
     */
    private boolean isVisible(Property child, Property parent) {
        // If the child has no discriminator and its parent is boolean, the child shows only while
        // the parent's value is true. For example, a false or null parent hides it, while a String
        // parent shows its children whatever its value.
        VisibilityDiscriminator discriminator = getVisibilityDiscriminator(child);
        Object parentValue = getValue(parent);
        if (discriminator != null) {
            // The discriminator receives the edited object and the parent's current value and
            // decides on its own.
            return discriminator.isVisible(target, parentValue);
        }
        return !isBoolean(parent.getType()) || Boolean.TRUE.equals(parentValue);
    }

    private static void addWithDescendants(Property property, List<Property> list) {
        list.add(property);
        if (property.hasChildren()) {
            for (Object child : property.getChildren()) {
                addWithDescendants((Property) child, list);
            }
        }
    }

    private static Object getValue(Property property) {
        if (property instanceof BeanProperty) {
            return ((BeanProperty) property).getValue();
        } else if (property instanceof EditorProperty) {
            EditorProperty<?> editorProperty = (EditorProperty<?>) property;
            // Without a set value the default is used, so visibility and the value column both
            // reflect the default.
            return editorProperty.getValue() != null ? editorProperty.getValue() : editorProperty.getDefaultValue();
        }
        return null;
    }

    private static boolean isBoolean(Class<?> type) {
        return type == boolean.class || type == Boolean.class;
    }

    /**
     * Only these types get an editable cell; arrays and all other types are shown but cannot be
     * edited in place.
     */
    private static boolean isEditableType(Class<?> type) {
        return type == String.class || isBoolean(type) || type == int.class || type == Integer.class
                || type == ExternalFile.class || type.isEnum();
    }

    /**
     * Converts editor input to the property type. Returns null for text that is not a number.
     */
    private static Object convert(Object value, Class<?> type) {
        // Check box and combo box editors already yield Boolean or enum values, which pass through
        // unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        if (type == int.class || type == Integer.class) {
            try {
                // Surrounding blanks are ignored, so " 42 " becomes 42, while "4x" gives null and
                // setValueAt drops the edit.
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (type == ExternalFile.class) {
            // The file path is stored trimmed, so blanks around it are not kept.
            return new ExternalFile(text.trim());
        }
        // Plain text is returned as typed, including leading and trailing blanks.
        return text;
    }

    private class PropertyTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Property" : "Value";
        }

        @Override
        public Object getValueAt(int row, int column) {
            Property property = rows.get(row);
            if (column == 0) {
                // The name column is indented by depth; a row at depth 2, for example, gets eight
                // spaces before its display name.
                return INDENT.repeat(rowDepths.get(row)) + property.getDisplayName();
            }
            Object value = getValue(property);
            // Null is shown as an empty cell, except for booleans, whose null goes to the check
            // box renderer unchanged.
            return value == null && !isBoolean(property.getType()) ? "" : value;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Property property = rows.get(row);
            // Rows that are neither BeanProperty nor EditorProperty stay read-only, since
            // setValueAt could not write them.
            return column == 1 && isEditableType(property.getType())
                    && (property instanceof BeanProperty || property instanceof EditorProperty);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Property property = rows.get(row);
            Object converted = convert(value, property.getType());
            // Unparseable number text is ignored: the old value stays and propertyChanged is not
            // called.
            if (converted == null) {
                return;
            }
            if (property instanceof BeanProperty) {
                ((BeanProperty) property).setValue(converted);
            } else {
                ((EditorProperty<?>) property).setValue(converted);
            }
            // A changed value can show or hide child rows.
            updateRows();
            // This is called after the rows are rebuilt; InstallerEditor's sheet uses it to mark
            // the application modified.
            propertyChanged(property);
        }
    }
}

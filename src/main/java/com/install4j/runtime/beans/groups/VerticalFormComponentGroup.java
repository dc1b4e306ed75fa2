package com.install4j.runtime.beans.groups;

/**
 * Lays out its form components from top to bottom.
 */
public class VerticalFormComponentGroup extends LayoutManagerGroup {
}

package com.install4j.api.formcomponents;

/**
 * A layout group of a form as seen by scripts: a set of form components and nested groups.
 */
public interface LayoutGroup {
}

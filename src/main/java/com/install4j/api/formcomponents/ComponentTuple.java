package com.install4j.api.formcomponents;

/**
 * The Swing components a form component shows at runtime. There are none at design time.
 */
public interface ComponentTuple {
}

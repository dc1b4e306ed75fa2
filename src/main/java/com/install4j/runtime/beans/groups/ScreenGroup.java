package com.install4j.runtime.beans.groups;

/**
 * A control flow group of screens.
 */
public class ScreenGroup extends ControlFlowGroup {
}

package com.install4j.runtime.beans.groups;

/**
 * A control flow group of actions.
 */
public class ActionGroup extends ControlFlowGroup {
}

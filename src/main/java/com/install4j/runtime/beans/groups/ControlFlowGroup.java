/*
 * Stores the settings that decide whether a group's members run and how often they repeat: a
 * condition expression, a loop flag, and a loop described by a start index, a step, a loop
 * expression and an index variable name. Every member is a plain property, and nothing here
 * evaluates the expressions.
 */
package com.install4j.runtime.beans.groups;

/**
 * A group of screens or actions that can be skipped by a condition and repeated in a loop.
 */
public abstract class ControlFlowGroup extends Group {
    /**
     * The string properties start as empty strings, not null; a getter returns null only after its
     * setter was given null.
     */
    private String conditionExpression = "";
    private boolean loop;
    private int loopIndexStart;
    private int loopIndexStep = 1;
    private String loopExpression = "";
    private String loopIndexVariableName = "";

    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public int getLoopIndexStart() {
        return loopIndexStart;
    }

    public void setLoopIndexStart(int loopIndexStart) {
        this.loopIndexStart = loopIndexStart;
    }

    public int getLoopIndexStep() {
        return loopIndexStep;
    }

    public void setLoopIndexStep(int loopIndexStep) {
        this.loopIndexStep = loopIndexStep;
    }

    public String getLoopExpression() {
        return loopExpression;
    }

    public void setLoopExpression(String loopExpression) {
        this.loopExpression = loopExpression;
    }

    public String getLoopIndexVariableName() {
        return loopIndexVariableName;
    }

    public void setLoopIndexVariableName(String loopIndexVariableName) {
        this.loopIndexVariableName = loopIndexVariableName;
    }
}

package com.install4j.runtime.beans.actions.control;

import java.io.Serializable;

/**
 * Runs a script. The script's boolean result tells whether the action succeeded.
 */
public class RunScriptAction implements Serializable {
    private String script = "";

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}

// A small stand-in for the commercial JIDE Code Editor class com.jidesoft.editor.action.InputHandler,
// written from its callers: the global registry of named editor input actions.
package com.jidesoft.editor.action;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the input actions of all editors by name. Key bindings and menus refer to an action by
 * its name; the registered listener then acts on the editor the event came from.
 */
public class InputHandler {
    private static final Map<String, ActionListener> ACTIONS = new ConcurrentHashMap<>();

    /**
     * Registers an action under a name, replacing an earlier one of that name.
     */
    public static void addAction(String name, ActionListener action) {
        ACTIONS.put(name, action);
    }

    /**
     * The action registered under the name, or null.
     */
    public static ActionListener getAction(String name) {
        return ACTIONS.get(name);
    }
}

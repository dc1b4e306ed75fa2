package com.install4j.gui.views.media;

import com.install4j.gui.views.wizard.WizardStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A step of the media wizard. Subclasses call {@link #initialize()} at the end of their
 * constructor.
 */
public abstract class MediaWizardStep extends WizardStep {

    protected MediaWizardStep(MediaWizard wizard, String id) {
        super(wizard, id);
    }

    public MediaWizard getWizard() {
        return (MediaWizard) getParentView();
    }

    protected ExtensionRegistry getExtensionRegistry() {
        return ExtensionRegistry.INSTANCE;
    }

    /**
     * A button that offers the actions registered for the step ID in a popup menu.
     */
    protected JButton createExtensionsButton(String stepId) {
        JButton button = new JButton("More Options...");
        button.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (Action action : getExtensionRegistry().getExtensions(stepId)) {
                menu.add(action);
            }
            menu.show(button, 0, button.getHeight());
        });
        return button;
    }

    /**
     * Actions that plug-ins add to media wizard steps, by step ID.
     */
    public static class ExtensionRegistry {
        static final ExtensionRegistry INSTANCE = new ExtensionRegistry();

        private final Map<String, List<Action>> extensions = new LinkedHashMap<>();

        public synchronized void addExtension(String stepId, Action action) {
            extensions.computeIfAbsent(stepId, id -> new ArrayList<>()).add(action);
        }

        public synchronized List<Action> getExtensions(String stepId) {
            return Collections.unmodifiableList(new ArrayList<>(extensions.getOrDefault(stepId, Collections.emptyList())));
        }
    }
}

package com.install4j.gui.views.media.steps;

/**
 * Help text references to steps of the media wizard.
 */
public final class StepLinks {
    private static final String MEDIA_WIZARD_TOPIC = "install4j.concepts.mediaFiles";

    private StepLinks() {
    }

    /**
     * The step name as a link to the media wizard's help topic.
     */
    public static String stepLink(String stepName) {
        return "<a href=\"" + MEDIA_WIZARD_TOPIC + "\">" + stepName + "</a>";
    }
}

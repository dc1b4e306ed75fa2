package com.welneria.internal.gui;

/**
 * Sentences that point to a help topic, for HTML help texts.
 */
public final class HelpLinks {
    private HelpLinks() {
    }

    /**
     * For example link("localization", "install4j.concepts.localization") gives "See the help
     * topic on localization for more information." with the topic name as a link.
     */
    public static String link(String subject, String topicId) {
        return "See the <a href=\"" + topicId + "\">help topic on " + subject + "</a> for more information.";
    }
}

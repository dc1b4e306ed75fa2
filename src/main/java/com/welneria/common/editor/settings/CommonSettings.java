package com.welneria.common.editor.settings;

import com.welneria.internal.gui.laf.LookAndFeelType;

import java.util.List;

/**
 * User settings shared by the editor components: appearance, code completion, problem display and
 * the configured JDKs.
 */
public interface CommonSettings {
    /**
     * Called after the settings were changed by the user.
     */
    void settingsChanged();

    String getProductName();

    List<? extends JdkDefinition> getJdks();

    void setJdks(List<? extends JdkDefinition> jdks);

    JdkDefinition createJdkDefinition();

    LookAndFeelType getLookAndFeel();

    void setLookAndFeel(LookAndFeelType lookAndFeel);

    boolean isUseCustomFont();

    void setUseCustomFont(boolean useCustomFont);

    String getFontName();

    void setFontName(String fontName);

    int getFontSize();

    void setFontSize(int fontSize);

    boolean isCodeCompletionAutoImport();

    void setCodeCompletionAutoImport(boolean autoImport);

    boolean isCodeCompletionAutoPopup();

    void setCodeCompletionAutoPopup(boolean autoPopup);

    int getCodeCompletionAutoPopupDelay();

    void setCodeCompletionAutoPopupDelay(int delay);

    int getCodeCompletionLookupHeight();

    void setCodeCompletionLookupHeight(int height);

    ProblemsLevel getProblemsLevel();

    void setProblemsLevel(ProblemsLevel level);
}

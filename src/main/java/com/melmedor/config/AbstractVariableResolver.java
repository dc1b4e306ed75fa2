package com.melmedor.config;

import com.melmedor.ProgressCallback;
import com.melmedor.config.items.LanguageSettings;
import com.install4j.config.variables.VariableValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the variable resolvers: the variables in effect by name, their overrides, the strings
 * whose replacements were already logged and the build time values. Subclasses replace the
 * placeholders; all replace methods throw a ResolveException for an undefined variable.
 */
public abstract class AbstractVariableResolver {
    public static final String COMPILER_PREFIX = "${compiler:";
    public static final String I18N_PREFIX = "${i18n:";
    public static final String ENV_PREFIX = "env.";
    public static final String FILE_PREFIX = "file(";
    public static final String CLOSING_PAREN = ")";

    /**
     * Overrides by media file ID; the null key holds overrides for all media files.
     */
    protected Map<String, Map<String, VariableValue>> overrides;
    protected final Map<String, VariableValue> variablesByName = new HashMap<>();
    protected final Set<String> reportedStrings = new HashSet<>();
    protected String dateString;
    protected String timeString;
    protected String timestampString;
    @Nullable
    private ProgressCallback progressCallback;

    protected AbstractVariableResolver() {
    }

    /**
     * Takes over the progress callback; subclasses copy their own state.
     */
    protected AbstractVariableResolver(AbstractVariableResolver copy) {
        progressCallback = copy.progressCallback;
    }

    /**
     * Replaces the compiler variables in string.
     */
    public abstract String replaceVariables(String string) throws ResolveException;

    /**
     * Like replaceVariables, with backslashes doubled in the replaced values.
     */
    public abstract String replaceVariablesEscapingBackslashes(String string) throws ResolveException;

    /**
     * Replaces the i18n keys in string with the texts of the principal language.
     */
    public abstract String replaceI18nKeys(String string) throws ResolveException;

    public abstract String replaceI18nKeysForLanguage(String string, LanguageSettings languageSettings) throws ResolveException;

    public abstract boolean isVariableDefined(String name);

    /**
     * The resolved value of the variable; parseString names the text being processed in error
     * messages.
     */
    public abstract String getVariableValue(String parseString, String variableName) throws ResolveException;

    /**
     * The callback that replacements are logged to; null if none was set.
     */
    @Nullable
    public ProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public void setProgressCallback(@Nullable ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
}

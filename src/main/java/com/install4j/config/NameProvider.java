package com.install4j.config;

/**
 * Turns names entered in a project into names of generated files: variables are replaced and
 * characters that file systems do not allow are removed.
 */
public class NameProvider {
    private static final String ILLEGAL_CHARACTERS = "/\\:*?\"<>|";

    private final Project project;

    public NameProvider(Project project) {
        this.project = project;
    }

    /**
     * The text with the project's variables replaced.
     */
    public String resolve(String text) {
        return text == null ? "" : project.replaceVariables(text);
    }

    /**
     * The name without characters that are not allowed in file names and without surrounding
     * spaces; "_" if nothing is left.
     */
    public String toFileName(String name) {
        StringBuilder result = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if (ILLEGAL_CHARACTERS.indexOf(ch) < 0 && !Character.isISOControl(ch)) {
                result.append(ch);
            }
        }
        String fileName = result.toString().trim();
        return fileName.isEmpty() ? "_" : fileName;
    }
}

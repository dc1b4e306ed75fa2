package com.install4j.signing.macos;

/**
 * File name patterns for signing settings: '*' matches any run of characters, '?' one character,
 * e.g. "*.dylib" or "jna-*".
 */
public class PatternMatcher {
    public static boolean matches(String pattern, String name) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.trim().toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return name.matches(regex.toString());
    }
}

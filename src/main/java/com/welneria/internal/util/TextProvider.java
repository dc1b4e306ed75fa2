/*
 * Declares a single method, text(), whose returned string carries the DisplayText annotation.
 */
package com.welneria.internal.util;

import com.welneria.internal.e.DisplayText;

public interface TextProvider {
    @DisplayText
    String text();
}

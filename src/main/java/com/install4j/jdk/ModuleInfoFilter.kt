/*
 * Selects only classpath entries whose class name is exactly module-info and rejects every other
 * class.
 */
package com.install4j.jdk

import com.welneria.internal.classpath.ClassEntry
import com.welneria.internal.classpath.ClassEntryFilter

internal object ModuleInfoFilter : ClassEntryFilter {
    override fun accept(entry: ClassEntry): Boolean {
        return entry.getClassName() == "module-info"
    }
}

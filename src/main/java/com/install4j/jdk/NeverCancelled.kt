/*
 * Cancellation check that always answers false, so a filter using it runs over every entry.
 */
package com.install4j.jdk

import com.welneria.internal.classpath.CancellationCheck

internal object NeverCancelled : CancellationCheck {
    override fun isCancelled(): Boolean {
        return false
    }
}

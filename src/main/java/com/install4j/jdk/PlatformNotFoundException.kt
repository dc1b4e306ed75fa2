/*
 * Lookup exception that also exposes a cacheDirectory file next to its message.
 */
package com.install4j.jdk

import com.melmedor.errors.JdkLookupException
import java.io.File

class PlatformNotFoundException(
    message: String,
    val cacheDirectory: File,
) : JdkLookupException(message)

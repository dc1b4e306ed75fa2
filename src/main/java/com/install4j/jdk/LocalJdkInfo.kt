/*
 * Adds the on-disk location of a JDK to its source information.
 */
package com.install4j.jdk

import java.io.File

interface LocalJdkInfo : JdkInfo {
    val localDirectory: File
}

/*
 * Compares version lists element by element; only the sign of the result matters.
 */
package com.install4j.jdk.spi.impl

import kotlin.math.min

fun compareVersions(array1: List<Int>, array2: List<Int>): Int {
    for (i in 0 until min(array2.size, array1.size)) {
        if (array2[i] != array1[i]) {
            // Example: [11, 0, 2] against [11, 0] is positive, because the shared prefix is equal
            // and the longer list is newer.
            return array1[i] - array2[i]
        }
    }
    return array1.size - array2.size
}

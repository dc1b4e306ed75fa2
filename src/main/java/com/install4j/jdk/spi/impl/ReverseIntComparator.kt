/*
 * Sorts values as Ints in descending order; non-Int values throw ClassCastException.
 */
package com.install4j.jdk.spi.impl

class ReverseIntComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return (second as Int).compareTo(first as Int)
    }
}

package com.install4j.jdk.spi.impl

class ReverseIntComparator<T> : Comparator<T> {
    override fun compare(o: T, o2: T): Int {
        // Sorts descending; any non-Int element throws ClassCastException.
        return (o2 as Int).compareTo(o as Int)
    }
}

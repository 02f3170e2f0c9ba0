/*
 * Orders language sessions by their last access nanoseconds in ascending order, using
 * compareValues.
 */
package app.gradle

import java.util.Comparator

class RecordTimeComparator<T> : Comparator<LanguageSession> {
    override fun compare(a: LanguageSession, b: LanguageSession): Int =
        compareValues(a.getLastAccessNanos(), b.getLastAccessNanos())
}

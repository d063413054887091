package kotlin.text

/**
 * Appends [element] to this appendable, converted with [transform] if one is given.
 */
public inline fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    // The transform takes priority over the type checks. A null element passes the CharSequence?
    // check and is appended directly.
    if (transform != null) append(transform(element))
    else if (element is CharSequence?) append(element)
    else if (element is Char) append(element)
    else append(element.toString())
}

/**
 * Returns `true` if this char sequence contains the specified [other] sequence of characters as a substring.
 *
 * @param ignoreCase `true` to ignore character case when matching a character. By default `false`.
 */
public fun CharSequence.contains(other: CharSequence, ignoreCase: Boolean = false): Boolean =
        if (other is String)
            /**
             * An empty [other] is found at index 0, so this returns true.
             */
            indexOf(other, ignoreCase = ignoreCase) >= 0
        else
            indexOf(other.toString(), 0, ignoreCase) >= 0

/**
 * Returns the index within this string of the first occurrence of the specified [string], starting from the specified [startIndex].
 *
 * @param ignoreCase `true` to ignore character case when comparing strings. By default `false`.
 * @return An index of the first occurrence of [string] or -1 if none is found.
 */
@JvmOverloads
public fun CharSequence.indexOf(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int {
    if (ignoreCase || this !is String) {
        // Compare char by char at every possible start position
        val from = startIndex.coerceAtLeast(0)
        // The range is empty when [string] is longer than the remaining text, and -1 is returned.
        // For example, "abcab" searched for "ab" from 1 tries starts 1..3 and matches at 3.
        outer@ for (index in from..length - string.length) {
            for (i in string.indices) {
                if (!this[index + i].equals(string[i], ignoreCase)) continue@outer
            }
            return index
        }
        return -1
    }
    // Case-sensitive String receivers delegate to java.lang.String.indexOf.
    return (this as java.lang.String).indexOf(string, startIndex)
}

/**
 * Returns a new string with all occurrences of [oldChar] replaced with [newChar].
 *
 * @param ignoreCase `true` to ignore character case when matching a character. By default `false`.
 */
public fun String.replace(oldChar: Char, newChar: Char, ignoreCase: Boolean = false): String =
        if (!ignoreCase)
            (this as java.lang.String).replace(oldChar, newChar)
        else
            String(CharArray(length) { if (this[it].equals(oldChar, ignoreCase = true)) newChar else this[it] })

package com.altatix.projectmodel.version

/**
 * A version read from the numeric runs of a text, compared part by part: "python3.9" is
 * 3.9 and comes before "python3.11". When one is a prefix of the other, the shorter is older.
 */
class Version private constructor(private val parts: List<Long>) : Comparable<Version> {
    override fun compareTo(other: Version): Int {
        for (i in 0 until minOf(parts.size, other.parts.size)) {
            val c = parts[i].compareTo(other.parts[i])
            if (c != 0) return c
        }
        return parts.size.compareTo(other.parts.size)
    }

    companion object {
        private val digits = Regex("""\d+""")

        fun parse(text: String): Version =
            Version(digits.findAll(text).map { it.value.toLongOrNull() ?: Long.MAX_VALUE }.toList())
    }
}

/*
 * A small JSON value model and parser for the controller's answers. parse reads one whole JSON
 * text and throws IllegalArgumentException for anything else. Numbers keep their text, so each
 * caller reads them as Int, Long or Double.
 */
package com.brireto.heatpumpservicetool.protocol

/**
 * Each subclass is one JSON kind, and callers tell them apart with is or as. Obj.get answers null
 * for an absent key, while a JSON null arrives as the single Null object, so the two cases stay
 * distinct.
 */
sealed class MiniJson {
    /**
     * obj() builds entries as a LinkedHashMap, so keys keep their text order; a repeated key keeps
     * its first position but takes the last value.
     */
    class Obj(val entries: Map<String, MiniJson>) : MiniJson() {
        operator fun get(key: String): MiniJson? = entries[key]
    }

    class Arr(val items: List<MiniJson>) : MiniJson()

    class Str(val value: String) : MiniJson()

    /**
     * text is the exact matched number, so "12" reads as Int, Long or Double, while "0.25" or
     * "-1.5e2" give null from toIntOrNull and toLongOrNull.
     */
    class Num(val text: String) : MiniJson() {
        fun toDoubleOrNull(): Double? = text.toDoubleOrNull()
        fun toIntOrNull(): Int? = text.toIntOrNull()
        fun toLongOrNull(): Long? = text.toLongOrNull()
    }

    class Bool(val value: Boolean) : MiniJson()

    object Null : MiniJson()

    companion object {
        /**
         * Follows the JSON number grammar: a leading zero stands alone, and a fraction or exponent
         * needs digits. So in "01" only "0" matches, and parse then fails on the leftover "1"; in
         * "1." the point is left over.
         */
        private val NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

        /**
         * Trailing spaces are allowed, but any other text after the first value, as in "[1] 2",
         * fails the position check.
         */
        fun parse(text: String): MiniJson {
            val reader = Reader(text)
            val value = reader.value()
            reader.skipSpace()
            require(reader.pos == text.length) { "unexpected text at ${reader.pos}" }
            return value
        }
    }

    /**
     * pos is the one cursor shared by all methods: each method enters on the first character of
     * its value and leaves just past it.
     */
    private class Reader(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): MiniJson {
            skipSpace()
            require(pos < text.length) { "unexpected end of JSON" }
            return when (text[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> Str(string())
                't' -> literal("true", Bool(true))
                'f' -> literal("false", Bool(false))
                'n' -> literal("null", Null)
                else -> {
                    // matchAt matches only at pos itself, so any character that starts no value
                    // lands here and throws, such as the ']' after a trailing comma.
                    val match = requireNotNull(NUMBER.matchAt(text, pos)) { "unexpected character at $pos" }
                    pos = match.range.last + 1
                    Num(match.value)
                }
            }
        }

        private fun obj(): Obj {
            val entries = LinkedHashMap<String, MiniJson>()
            pos++
            if (next() == '}') return Obj(entries).also { pos++ }
            while (true) {
                // Keys must be double-quoted, so "{'a':1}" fails here.
                require(next() == '"') { "expected a key at $pos" }
                val key = string()
                expect(':')
                entries[key] = value()
                if (next() == '}') return Obj(entries).also { pos++ }
                expect(',')
            }
        }

        private fun arr(): Arr {
            val items = ArrayList<MiniJson>()
            pos++
            if (next() == ']') return Arr(items).also { pos++ }
            while (true) {
                items.add(value())
                if (next() == ']') return Arr(items).also { pos++ }
                expect(',')
            }
        }

        /**
         * Entered on the opening quote. Characters other than a quote or a backslash are copied
         * unchanged, control characters included.
         */
        private fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                require(pos < text.length) { "unterminated string" }
                val c = text[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        require(pos < text.length) { "unterminated string" }
                        when (val escape = text[pos++]) {
                            '"', '\\', '/' -> out.append(escape)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // Exactly four characters are taken. toInt(16) throws
                                // NumberFormatException, itself an IllegalArgumentException, on
                                // non-hex text. Each escape adds one UTF-16 unit, so a surrogate
                                // pair needs two escapes.
                                require(pos + 4 <= text.length) { "short \\u escape" }
                                out.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw IllegalArgumentException("bad escape \\$escape")
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        /**
         * Only the first letter chose this literal, so "tru" or "nul" fails the startsWith check.
         */
        private fun literal(word: String, value: MiniJson): MiniJson {
            require(text.startsWith(word, pos)) { "unexpected character at $pos" }
            pos += word.length
            return value
        }

        // The next non-space character, or a NUL at the end.
        private fun next(): Char {
            skipSpace()
            return if (pos < text.length) text[pos] else '\u0000'
        }

        /**
         * Consumes the expected character; obj and arr rely on this to step over ':' and ','.
         */
        private fun expect(c: Char) {
            require(next() == c) { "expected '$c' at $pos" }
            pos++
        }
    }
}

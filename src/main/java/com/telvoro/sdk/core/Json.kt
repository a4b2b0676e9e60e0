/*
 * Reads and writes the JSON the SDK exchanges with its servers and keeps in its stores. parse
 * turns text into maps, lists, strings, Long or Double numbers, booleans and null; stringify does
 * the reverse. The typed getters below read one key of a parsed object and give null for a missing
 * key or a value of another type.
 */
package com.telvoro.sdk.core

/** Minimal JSON reader/writer with no platform dependency. */
object Json {
    /** Malformed JSON, or a body that is not the expected shape. */
    class ParseException(message: String) : RuntimeException(message)

    /** Parses one JSON value; trailing text other than white space is an error. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.skipWs()
        if (r.i < text.length) throw ParseException("trailing text at ${r.i}")
        return v
    }

    /** Parses a JSON object; any other value is an error. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw ParseException("not a JSON object")

    /** Writes maps, lists, strings, numbers, booleans and null; anything else as its string. */
    fun stringify(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v)
            is Number -> sb.append(if (v.toDouble().isFinite()) v.toString() else "null")
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, (k, x) ->
                    if (i > 0) sb.append(',')
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(sb, x) }
                sb.append(']')
            }
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skipWs()
            if (i >= s.length) throw ParseException("unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else throw ParseException("unexpected '$c' at $i")
            }
        }

        private fun expect(c: Char) {
            skipWs()
            if (i >= s.length || s[i] != c) throw ParseException("expected '$c' at $i")
            i++
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') throw ParseException("expected key at $i")
                val k = str()
                expect(':')
                m[k] = value()
                skipWs()
                if (i < s.length && s[i] == ',') { i++; continue }
                expect('}')
                return m
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                skipWs()
                if (i < s.length && s[i] == ',') { i++; continue }
                expect(']')
                return l
            }
        }

        private fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) throw ParseException("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c != '\\' -> sb.append(c)
                    i >= s.length -> throw ParseException("unterminated string")
                    else -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        '"', '\\', '/' -> sb.append(e)
                        'u' -> {
                            val hex = s.substring(i, minOf(i + 4, s.length))
                            sb.append(hex.takeIf { it.length == 4 && it.isHexDigits() }?.toIntOrNull(16)?.toChar()
                                ?: throw ParseException("bad \\u escape at $i"))
                            i += 4
                        }
                        else -> throw ParseException("bad escape '\\$e'")
                    }
                }
            }
        }

        private fun num(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: throw ParseException("bad number '$t'")
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) throw ParseException("unexpected token at $i")
            i += w.length
            return v
        }
    }
}

/** True when every character is 0-9, a-f or A-F (no sign, unlike toLongOrNull(16) alone). */
internal fun String.isHexDigits(): Boolean = all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** The string at [key], or null. */
fun Map<String, Any?>.str(key: String): String? = this[key] as? String

/** The whole number at [key], or null. */
fun Map<String, Any?>.long(key: String): Long? = when (val v = this[key]) {
    is Long -> v
    is Int -> v.toLong()
    is Double -> v.takeIf { it % 1.0 == 0.0 }?.toLong()
    else -> null
}

/** The whole number at [key] as an Int, or null. */
fun Map<String, Any?>.int(key: String): Int? = long(key)?.toInt()

/** The boolean at [key], or null. */
fun Map<String, Any?>.bool(key: String): Boolean? = this[key] as? Boolean

/** The object at [key], or null. */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

/** The array at [key], or null. */
fun Map<String, Any?>.list(key: String): List<Any?>? = this[key] as? List<Any?>

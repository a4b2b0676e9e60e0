// Json.parse/stringify, the typed getters and the ParseException cases.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class JsonTest {
    @Test
    fun stringifyAndParseRoundTripKeepsStructureAndNumberTypes() {
        val value = linkedMapOf(
            "s" to "q\"b\\s/\n\r\t\u0001 é ঀ 😀",
            "nums" to listOf(7L, -2.5, 1.0, 1e20, Long.MAX_VALUE),
            "flags" to listOf(true, false, null),
            "nested" to mapOf("m" to mapOf<String, Any?>(), "l" to listOf(listOf<Any?>())),
        )
        val text = Json.stringify(value)
        assertEquals(value, Json.parse(text))
        assertTrue(Json.parse("9223372036854775808") is Double)
        assertEquals("/\b\u000C\u00e9", Json.parse("\"\\/\\b\\f\\u00E9\""))
        assertEquals("[null]", Json.stringify(listOf(Double.NaN)))
    }

    @Test
    fun gettersReturnNullForMissingOrWronglyTypedKeys() {
        val o = Json.parseObject("""{"s":"x","i":7,"d":2.0,"f":2.5,"b":true,"o":{"k":1},"l":[1]}""")
        assertEquals("x", o.str("s"))
        assertEquals(7, o.int("i"))
        assertEquals(2L, o.long("d"))
        assertEquals(true, o.bool("b"))
        assertEquals(mapOf("k" to 1L), o.obj("o"))
        assertEquals(listOf(1L), o.list("l"))
        assertNull(o.str("i"))
        assertNull(o.long("f"))
        assertNull(o.int("s"))
        assertNull(o.bool("s"))
        assertNull(o.obj("l"))
        assertNull(o.list("o"))
        assertNull(o.str("missing"))
    }

    @Test
    fun malformedTextOrNonObjectThrowsParseException() {
        val bad = listOf(
            "", "{\"a\":1", "[1,2", "\"abc", "{a:1}", "tru", "-", "1e999",
            "{\"a\":1} x", "\"\\x\"", "\"\\u12G4\"", "\"\\u12\"", "\"\\u+041\"",
        )
        for (text in bad) assertThrows(text, Json.ParseException::class.java) { Json.parse(text) }
        assertThrows(Json.ParseException::class.java) { Json.parseObject("[1]") }
    }
}

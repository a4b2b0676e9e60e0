// AdResponse.parse (defaults, rejections, expiry, paid value), Creative.fillColorArgb and Waterfall.parse.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class AdResponseTest {
    /**
     * Builds a minimal valid body with id, format, creative and both tracking URLs; extra is
     * inserted after tracking, so it must begin with a comma.
     */
    private fun body(extra: String = "", creative: String = """{"title":"T"}""", format: String = "interstitial") =
        """{"id":"a1","format":"$format","creative":$creative,
           "tracking":{"impression":"https://i","viewable":"https://v"}$extra}"""

    @Test
    fun missingOptionalBlocksGetDefaults() {
        val r = AdResponse.parse(body())
        assertEquals("interstitial", r.creative.format)
        assertEquals("", r.placement)
        assertEquals("local", r.source)
        assertEquals(ViewabilityRule.DISPLAY, r.viewability)
        // Absent optional blocks give null, and a null expiry means the ad never expires, even at
        // Long.MAX_VALUE.
        for (v in listOf(r.refreshSeconds, r.reward, r.experiment, r.expiresAtMs, r.paid)) assertNull(v)
        assertFalse(r.isExpired(Long.MAX_VALUE))
        assertEquals(listOf("Ad", "Test Ad", "Close ad"), listOf(r.adLabel, r.testAdLabel, r.closeLabel))
    }

    @Test
    fun presentFieldsOverrideDefaults() {
        val video = AdResponse.parse(body(
            ""","refreshSeconds":0,"labels":{"ad":" ","testAd":"Prueba"},"expiresAt":"2023-11-14T22:13:20Z"""",
            """{"format":"video_muted","imageFit":"fill"}""", format = "unknown_fmt",
        ))
        // An unknown top-level format gives a null format, while formatWire keeps the raw text.
        assertNull(video.format)
        assertEquals("unknown_fmt", video.formatWire)
        // A video creative format selects the VIDEO viewability rule, and imageFit fill is read as
        // cover.
        assertEquals(ViewabilityRule.VIDEO, video.viewability)
        assertEquals("cover", video.creative.imageFit)
        // refreshSeconds 0 is read as no refresh at all.
        assertNull(video.refreshSeconds)
        // A blank ad label falls back to the default, while a non-blank test label is kept.
        assertEquals("Ad", video.adLabel)
        assertEquals("Prueba", video.testAdLabel)
        // The expiry is 1_700_000_000_000 ms: one millisecond earlier is not expired, and the
        // exact instant is.
        assertFalse(video.isExpired(1_699_999_999_999))
        assertTrue(video.isExpired(1_700_000_000_000))
        val display = AdResponse.parse(body(
            ""","refreshSeconds":45,"viewability":{"minVisiblePct":70}""",
            """{"format":"video","imageFit":"contain"}""",
        ))
        assertEquals(45, display.refreshSeconds)
        // Only minVisiblePct is given, so the rule keeps 70 and fills the other field with 1_000.
        assertEquals(ViewabilityRule(70, 1_000), display.viewability)
        assertEquals("contain", display.creative.imageFit)
    }

    @Test
    fun bodiesWithoutRequiredFieldsAreRejected() {
        val ok = Json.parseObject(body())
        val tracking = ok.obj("tracking")!!
        // Each bad body either drops one required key from the root or from tracking, has a
        // non-object root, or has a non-object creative; every one must throw ParseException.
        val bad = listOf("creative", "tracking", "format", "id").map { Json.stringify(ok - it) } +
            listOf("impression", "viewable").map { Json.stringify(ok + ("tracking" to tracking - it)) } +
            listOf("[]", Json.stringify(ok + ("creative" to "x")))
        for (text in bad) assertThrows(text, Json.ParseException::class.java) { AdResponse.parse(text) }
    }

    @Test
    fun parseIsoMillisHandlesZuluOffsetsAndFractions() {
        assertEquals(1_700_000_000_000L, AdResponse.parseIsoMillis("2023-11-14T22:13:20Z"))
        // The +05:30 offset is subtracted to get the same instant, and the .5 fraction adds 500
        // ms; surrounding spaces are trimmed.
        assertEquals(1_700_000_000_500L, AdResponse.parseIsoMillis(" 2023-11-15T03:43:20.5+05:30 "))
        // A fraction of .123456 gives 123 ms, and an offset written without a colon, -0200, is
        // accepted.
        assertEquals(1_700_000_000_123L, AdResponse.parseIsoMillis("2023-11-14T20:13:20.123456-0200"))
        // A space in place of T gives null rather than an exception.
        assertNull(AdResponse.parseIsoMillis("2023-11-14 22:13:20Z"))
    }

    @Test
    fun paidBlockBecomesAdValueOnlyForPaidNonTestAds() {
        val paid = ""","paid":{"valueMicros":"1500","currency":"usd","precision":"precise"}"""
        // The currency is uppercased, the precision is mapped and the value stays in micros.
        assertEquals(
            AdValue(1_500, "USD", AdValue.Precision.PRECISE),
            AdResponse.parse(body("""$paid,"source":"network"""")).paid,
        )
        // Test ads and house ads carry no paid value, and a zero value also gives null.
        assertNull(AdResponse.parse(body("""$paid,"source":"network","test":true""")).paid)
        assertNull(AdResponse.parse(body("""$paid,"source":"house"""")).paid)
        assertNull(AdValue.fromServer(mapOf("valueMicros" to "0", "currency" to "USD"), false, "network"))
    }

    @Test
    fun fillColorArgbReadsHexColoursAndRejectsMalformedOnes() {
        val c = AdResponse.parse(body()).creative
        // Six hex digits get full alpha FF, and eight digits are read as AARRGGBB.
        assertEquals(0xFF112233.toInt(), c.copy(imageBg = "#112233").fillColorArgb)
        assertEquals(0x80112233.toInt(), c.copy(imageBg = "#80112233").fillColorArgb)
        // Null, the wrong length, a non-hex digit and a sign character all give null.
        for (bad in listOf(null, "#12345", "#11223G", "#+12345", "#-1234567")) {
            assertNull(bad, c.copy(imageBg = bad).fillColorArgb)
        }
    }

    @Test
    fun waterfallParseSkipsIncompleteLinesAndOrdersByPositionThenId() {
        val w = Waterfall.parse("""{"placement":"p","mediationAllowed":true,"lines":[
            {"id":3,"network":"AdMob","networkUnitId":"u3","position":2,"floorCpmMicros":500},
            {"network":"meta","networkUnitId":"u"},
            {"id":5,"network":"meta","networkUnitId":"u5"},
            {"id":1,"network":"meta","networkUnitId":"u1","position":2},
            {"id":8,"network":"meta"},
            {"id":9,"networkUnitId":"u9"},
            "junk"]}""")
        // Lines missing id, network or networkUnitId are skipped along with non-objects. The rest
        // sort by position and then by id, so 1 and 3, both at position 2, come before 5, which
        // has no position and gets 3 here.
        assertEquals(listOf(1L, 3L, 5L), w.orderedLines.map { it.id })
        // lines keeps the input order while orderedLines is sorted; network names are lowercased
        // and a missing floor becomes 0.
        assertEquals(MediationLine(3, "admob", "u3", 500, 2), w.lines[0])
        assertEquals(MediationLine(5, "meta", "u5", 0, 3), w.lines[1])
        // Without mediationAllowed true, every line is dropped even when present.
        val off = Waterfall.parse("""{"lines":[{"id":1,"network":"a","networkUnitId":"u"}]}""")
        assertFalse(off.mediationAllowed)
        assertTrue(off.lines.isEmpty())
        assertTrue(off.orderedLines.isEmpty())
    }
}

/*
 * Parses a mediation waterfall response and exposes its lines in play order. parse builds
 * MediationLine and ExperimentInfo values from the JSON object. orderedLines sorts the lines by
 * position, then id, and returns none when mediation is not allowed.
 */
package com.telvoro.sdk.core

data class Waterfall(
    val placement: String,
    val format: String?,
    val mediationAllowed: Boolean,
    val lines: List<MediationLine>,
    val experiment: ExperimentInfo?,
) {
    /** Lines in waterfall order (position asc, then id). */
    val orderedLines: List<MediationLine>
        get() = if (!mediationAllowed) emptyList()
        else lines.sortedWith(compareBy({ it.position }, { it.id }))

    companion object {
        fun parse(body: String): Waterfall {
            val o = Json.parseObject(body)
            val mediationAllowed = o.bool("mediationAllowed") ?: false
            // Entries that aren't maps or lack id, network or networkUnitId are skipped. A missing
            // position falls back to the raw index plus one, so the third raw entry gets 3 even if
            // an earlier entry was skipped.
            val lines = o.list("lines").orEmpty().mapIndexedNotNull { i, raw ->
                val l = raw as? Map<String, Any?> ?: return@mapIndexedNotNull null
                MediationLine(
                    id = l.long("id") ?: return@mapIndexedNotNull null,
                    network = l.str("network")?.lowercase() ?: return@mapIndexedNotNull null,
                    networkUnitId = l.str("networkUnitId") ?: return@mapIndexedNotNull null,
                    floorCpmMicros = l.long("floorCpmMicros") ?: 0L,
                    position = l.int("position") ?: (i + 1),
                )
            }
            val exp = o.obj("experiment")
            // Lines are also dropped here when mediation is disallowed, so the stored list is
            // empty in that case.
            return Waterfall(
                placement = o.str("placement") ?: "",
                format = o.str("format"),
                mediationAllowed = mediationAllowed,
                lines = if (mediationAllowed) lines else emptyList(),
                experiment = exp?.let {
                    ExperimentInfo(
                        id = it.long("id") ?: 0L,
                        variant = it.str("variant") ?: "",
                    )
                },
            )
        }
    }
}

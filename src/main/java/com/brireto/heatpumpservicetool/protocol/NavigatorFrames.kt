package com.brireto.heatpumpservicetool.protocol

import java.util.Locale

const val NAVIGATOR_WEBSOCKET_PORT = 61220
const val NAVIGATOR_EPOCH_OFFSET_SECONDS = 946_684_800L
const val NAVIGATOR_MAX_WINDOW_SECONDS = 1_000_000L

/**
 * Time windows offered for graph queries, from the shortest up to NAVIGATOR_MAX_WINDOW_SECONDS;
 * the last entry equals the upper bound that graphDetailRequest clamps fromSecs to.
 */
val NAVIGATOR_WINDOW_SECONDS = longArrayOf(
    40L * 60L,
    2L * 60L * 60L,
    30L * 60L * 60L,
    96L * 60L * 60L,
    8L * 24L * 60L * 60L,
    NAVIGATOR_MAX_WINDOW_SECONDS,
)

/**
 * Step sizes accepted by graphDetailRequest; any other step is sent as 0.
 */
val NAVIGATOR_STEP_SECONDS = intArrayOf(0, 15, 60)

fun graphTraverseRequest(): String =
    """{"controller":"graph","command":"traverse"}"""

/**
 * Builds the graph detail request by hand, clamping inputs so the JSON never carries an
 * out-of-range value: fromSecs 0 becomes 1, 2_000_000 becomes 1_000_000, stepSecs 30 becomes 0,
 * and a negative graphId becomes 0.
 */
fun graphDetailRequest(graphId: Int, fromSecs: Long, stepSecs: Int = 0): String {
    val safeFrom = fromSecs.coerceIn(1L, NAVIGATOR_MAX_WINDOW_SECONDS)
    val safeStep = if (NAVIGATOR_STEP_SECONDS.contains(stepSecs)) stepSecs else 0
    return """{"controller":"graph","command":"detail","data":{"id":${graphId.coerceAtLeast(0)},"fromSecs":$safeFrom,"stepSecs":$safeStep}}"""
}

/**
 * statisticSubType is always sent as JSON null; negative type codes are raised to 0.
 */
fun statisticDetailRequest(statisticType: Int, periodType: Int): String =
    """{"controller":"statistic","command":"detail","data":{"statisticType":${statisticType.coerceAtLeast(0)},"periodType":${periodType.coerceAtLeast(0)},"statisticSubType":null}}"""

/**
 * Missing or mistyped "group" or "channels" yield empty lists instead of failing, and channels
 * without a positive id are dropped by parseGraphChannel.
 */
fun parseGraphCatalog(answer: MiniJson): GraphCatalog {
    return GraphCatalog(
        groups = answer.answerObj()["group"].arr().map { group ->
            val obj = group.obj()
            GraphGroup(
                name = obj.str("name"),
                channels = obj["channels"].arr().mapNotNull(::parseGraphChannel),
            )
        },
    )
}

fun parseGraphDetail(answer: MiniJson): GraphDetail {
    val obj = answer.answerObj()
    // Navigation is null when the object is absent or empty, so callers can tell "no window" apart
    // from a window of zeros.
    val nav = obj["navigation"].obj().takeIf { it.entries.isNotEmpty() }?.let { nav ->
        GraphWindow(nav.long("from"), nav.long("step"), nav.long("to"))
    }
    val graphs = obj["graphs"].arr().mapNotNull { item ->
        val graph = item.obj().takeIf { it.entries.isNotEmpty() } ?: return@mapNotNull null
        GraphTemplate(graph.int("id"), graph.str("name"), graph.int("userLevel"))
    }
    // Series with an id of 0 or below, including a missing id that int() turns into 0, are
    // skipped.
    val series = obj["channels"].arr().mapNotNull { item ->
        val channel = item.obj()
        val id = channel.int("id")
        if (id <= 0) return@mapNotNull null
        val info = channel["info"].obj()
        val data = channel["data"].obj()
        // Each data entry maps a seconds key to a value; entries with a non-numeric key, a
        // non-numeric value or NaN are dropped, and the rest are sorted by time because map order
        // gives no chronological order.
        val points = data.entries
            .mapNotNull { (timeSecs, value) ->
                val time = timeSecs.toLongOrNull() ?: return@mapNotNull null
                val numeric = parseNumberOrNull(value)?.let(::withoutFloat32Remainder) ?: return@mapNotNull null
                if (numeric.isNaN()) null else GraphPoint(time, numeric)
            }
            .sortedBy { it.timeSecs }
        GraphSeries(
            id = id,
            originalName = channel.str("originalName"),
            info = info.takeIf { it.entries.isNotEmpty() }?.let(::parseGraphChannel),
            points = points,
        )
    }
    return GraphDetail(
        name = obj.str("name"),
        navigation = nav,
        graphs = graphs,
        channels = series,
    )
}

fun parseStatisticDetail(answer: MiniJson, period: StatisticPeriod? = null): StatisticDetail {
    val obj = answer.answerObj()
    val note = obj["note"].obj()
    // A non-empty "note" object replaces the data entirely, so the result carries only the name
    // and the note text and type.
    if (note.entries.isNotEmpty()) {
        return StatisticDetail(
            name = obj.str("name"),
            periodKey = "",
            rows = emptyList(),
            columns = emptyList(),
            typeDict = emptyMap(),
            today = emptyMap(),
            note = note.str("text"),
            noteType = note.str("type"),
        )
    }
    val data = obj["data"].obj()
    // Without an explicit period, the first StatisticPeriod whose key holds an array in data is
    // chosen; if none does, the key falls back to empty.
    val selectedKey = period?.key ?: StatisticPeriod.entries.firstOrNull { data[it.key] is MiniJson.Arr }?.key.orEmpty()
    val rows = data[selectedKey].arr().mapNotNull { item ->
        val row = item.obj().takeIf { it.entries.isNotEmpty() } ?: return@mapNotNull null
        // Every field except date and idx becomes a value column; non-numeric values stay as null
        // entries rather than being removed.
        val values = row.entries
            .filterKeys { it != "date" && it != "idx" }
            .mapValues { (_, value) -> parseNumberOrNull(value) }
        StatisticRow(row.str("date"), row.int("idx"), values)
    }
    // Column keys keep first-seen order across rows, so rows missing a column still line up.
    val keys = rows.flatMap { it.values.keys }.distinct()
    // Only string entries with non-empty text survive in typeDict.
    val typeDict = data["typeDict"].obj().entries.mapValues { (_, value) -> (value as? MiniJson.Str)?.value.orEmpty() }
        .filterValues { it.isNotEmpty() }
    val today = data["today"].obj().entries.mapValues { (_, value) -> parseNumberOrNull(value) }
    return StatisticDetail(
        name = obj.str("name"),
        periodKey = selectedKey,
        rows = rows,
        columns = keys,
        typeDict = typeDict,
        today = today,
        note = null,
        noteType = null,
    )
}

/**
 * Maps wire keys to differently named fields: "type" to originalName, "unit" to shortcut, "group"
 * to typeId and "legend" to diagramVisible.
 */
private fun parseGraphChannel(json: MiniJson): GraphChannel? {
    val obj = json.obj()
    val id = obj.int("id")
    if (id <= 0) return null
    return GraphChannel(
        id = id,
        name = obj.str("name"),
        originalName = obj.str("type"),
        shortcut = obj.str("unit"),
        type = (obj["bm"] as? MiniJson.Str)?.value.orEmpty(),
        typeId = obj.int("group"),
        diagramVisible = obj.bool("legend"),
    )
}

private fun parseNumberOrNull(value: MiniJson): Double? = when (value) {
    is MiniJson.Num -> value.toDoubleOrNull()
    is MiniJson.Str -> value.value.trim().toDoubleOrNull()
    else -> null
}?.let(::withoutFloat32Remainder)

// Returns the shortest decimal rounding (0..9 places) that maps to the same float32 bits as the value.
fun withoutFloat32Remainder(value: Double): Double {
    // NaN and infinities have no decimal rounding, so they pass through unchanged.
    if (value.isNaN() || value.isInfinite()) return value
    val expected = value.toFloat().toRawBits()
    // Example: 21.100000381469727 rounds to 21.0 at 0 places, whose float bits differ, then to
    // 21.1 at 1 place, which matches, so 21.1 is returned.
    for (decimals in 0..9) {
        val candidate = "%.${decimals}f".format(Locale.ROOT, value).toDouble()
        if (candidate.toFloat().toRawBits() == expected) {
            return candidate
        }
    }
    return value
}

private fun MiniJson.answerObj(): MiniJson.Obj = this as? MiniJson.Obj ?: MiniJson.Obj(emptyMap())

private fun MiniJson?.obj(): MiniJson.Obj = this as? MiniJson.Obj ?: MiniJson.Obj(emptyMap())

private fun MiniJson?.arr(): List<MiniJson> = (this as? MiniJson.Arr)?.items.orEmpty()

private fun MiniJson.Obj.str(key: String): String = (this[key] as? MiniJson.Str)?.value.orEmpty()

/**
 * Accepts a JSON number or a trimmed numeric string; anything else, including a missing key,
 * becomes 0.
 */
private fun MiniJson.Obj.int(key: String): Int =
    (this[key] as? MiniJson.Num)?.toIntOrNull()
        ?: (this[key] as? MiniJson.Str)?.value?.trim()?.toIntOrNull()
        ?: 0

private fun MiniJson.Obj.long(key: String): Long =
    (this[key] as? MiniJson.Num)?.toLongOrNull()
        ?: (this[key] as? MiniJson.Str)?.value?.trim()?.toLongOrNull()
        ?: 0L

/**
 * Only a real JSON boolean counts; the strings "true" or 1 read as false.
 */
private fun MiniJson.Obj.bool(key: String): Boolean =
    (this[key] as? MiniJson.Bool)?.value ?: false

/*
 * Decodes binary controller log day files into timed channel samples, then summarizes them, aligns
 * them on a time grid or exports them as CSV. Decoding runs in two phases.
 * learnChannelWidthsLazily votes on each channel code's value width by searching a subset of
 * segments with DumpSearch. DayParser then walks every segment block by block, using those widths
 * plus RecordSolver for codes still unknown, and adds new widths to a shared mutable map.
 * decodeDaysLazily runs the phases in day order, so widths learned in one day carry into later
 * days.
 */
package com.brireto.heatpumpservicetool.protocol

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * # Offline decoder for the heat pump controller's raw log day files
 *
 * A file is divided into segments of [SEGMENT_SIZE] bytes; a segment begins with
 * [SEGMENT_HEADER] followed by a 4-byte controller time. Blocks begin with a controller
 * time (u32, seconds since 2000-01-01 UTC) followed by records:
 *
 * `code(u16) value(code-dependent width)`
 *
 * - record code: format on bit 0..4, channel number on bit 5..
 * - values little-endian, width per format:
 *   - `2, 4, 6, 18` **single byte** (`2, 4, 18` unsigned)
 *   - `1, 3, 5, 7, 9, 17, 19, 24` **Float32**
 *   - `11` **int16**
 *
 * The value width per channel code is learned by majority across all files, then each
 * file is decoded block by block, with block times checked against the day of the file name.
 */
@Suppress("TooManyFunctions", "NestedBlockDepth")
object RawLog {

    /** Each segment begins with these three bytes (followed by a controller time as u32 at offset 3). */
    val SEGMENT_HEADER = byteArrayOf(0x01, 0x0A, 0x00)

    /** The controller time counts the seconds since 2000-01-01 UTC. */
    val RAW_LOG_EPOCH_SECONDS: Long = Instant.parse("2000-01-01T00:00:00Z").epochSecond

    /** Format codes whose value is a little-endian IEEE 754 Float32. */
    val FLOAT32_CODES = setOf(0x01, 0x03, 0x05, 0x07, 0x09, 0x11, 0x13, 0x18)

    /** Format codes with a single-byte value. */
    val BYTE_CODES = setOf(0x02, 0x04, 0x06, 0x12)

    /** Format codes with an unsigned-byte value. */
    val UNSIGNED_BYTE_CODES = setOf(0x02, 0x04, 0x12)

    /** Format codes with a signed little-endian int16 value. */
    val INT16_CODES = setOf(0x0B)

    /** Candidate value widths for codes whose width is not known. */
    private val VALUE_WIDTHS = intArrayOf(1, 2, 4)

    /** Search rank per value width (index = width). */
    private val ORDER = intArrayOf(0, 2, 3, 0, 4)

    /**
     * Decodes the value of a single record with [channelId] (code incl.
     * format on the lower 5 bits).
     *
     * @throws IllegalArgumentException for value lengths other than 1, 2 or 4 bytes.
     */
    fun decodeValue(channelId: Int, raw: ByteArray): Double {
        // Only the low five bits matter here. They choose signedness for 1-byte values and float
        // versus integer for 4-byte values.
        val format = formatCode(channelId)
        return when (raw.size) {
            // For example, byte 0xFF gives 255.0 for unsigned format 0x02 but -1.0 for format
            // 0x06.
            1 -> if (format in UNSIGNED_BYTE_CODES) (raw[0].toInt() and 0xFF).toDouble()
                else raw[0].toDouble()
            // Two-byte values are always read as signed int16, whatever the format code says.
            2 -> i16(raw, 0).toDouble()
            // Bytes 00 00 80 3F give 1.0 as Float32 bits for a float format. For any other format
            // they give the integer 1065353216.
            4 -> if (format in FLOAT32_CODES)
                Float.fromBits(i32(raw, 0)).toDouble()
            else i32(raw, 0).toDouble()
            else -> throw IllegalArgumentException(
                "a record value is 1, 2 or 4 bytes, not ${raw.size}"
            )
        }
    }

    /** Converts a raw controller time to unix seconds. */
    fun toEpochSecond(rawLogSeconds: Long): Long = RAW_LOG_EPOCH_SECONDS + rawLogSeconds

    /**
     * Start of the day named by the file, in controller seconds.
     *
     * The first six characters of the base name (with or without path) are `yymmdd`.
     *
     * @throws IllegalArgumentException if the base name is shorter than six characters.
     */
    fun dayBase(name: String): Long {
        // Path and extension are removed first, so "logs/240315.dat" becomes "240315".
        val stem = fileName(name).substringBefore('.')
        require(stem.length >= 6) { "not a raw log day file: $name" }
        // The two-digit year is always read as 20yy. Non-digits make toInt throw
        // NumberFormatException, and an impossible month or day makes LocalDate.of throw
        // DateTimeException.
        val year = 2000 + stem.substring(0, 2).toInt()
        val month = stem.substring(2, 4).toInt()
        val day = stem.substring(4, 6).toInt()
        val date = LocalDate.of(year, month, day)
        // The name "000102" is one day after the epoch date, giving 86400.
        return (date.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay()) * DAY_SECONDS
    }

    /** Strips directory path components from [name] (both `/` and `\`). */
    private fun fileName(name: String): String = name.substringAfterLast('/').substringAfterLast('\\')

    /**
     * Learns the value width per channel code from all files.
     *
     * @return map `channel code` to `width`.
     */
    fun learnChannelWidths(files: Collection<ByteArray>): Map<Int, Int> {
        // The list is copied once so the lambda can hand out a fresh sequence on every pass.
        val list = files.toList()
        return learnChannelWidthsLazily { list.asSequence() }
    }

    /**
     * Like [learnChannelWidths], reading the files through [openAll] on each pass so they
     * need not all be held in memory at once.
     */
    fun learnChannelWidthsLazily(openAll: () -> Sequence<ByteArray>): Map<Int, Int> {
        // Maps code to (width to count). The map is shared by both passes, so second-pass votes
        // add to the first-pass ones.
        val votes = HashMap<Int, HashMap<Int, Int>>()
        // first pass: only widths that match the format code
        val firstPass = learnPass(openAll, known = emptyMap(), loose = false)
        // Each accepted segment contributes one vote per (code, width) record it contains.
        tally(votes, firstPass.flatten())
        // The strict-pass majority width per code becomes the only allowed width for that code in
        // the second pass.
        val safe = majorityWidths(votes)
        // second pass: first-pass widths as known, other widths allowed where the strict search fails
        tally(votes, learnPass(openAll, known = safe, loose = true).flatten())
        // a channel needs enough votes to be kept
        val minEvidence = minOf(MINIMUM_WIDTH_COUNT, maxOf(1, firstPass.size / 10))
        // Every inner map holds at least one entry, so the non-null assertion holds. On a tie,
        // maxByOrNull keeps the first entry in HashMap iteration order.
        return votes.filterValues { it.values.sum() >= minEvidence }
            .mapValues { (_, widths) -> widths.maxByOrNull { it.value }!!.key }
    }

    /**
     * Decodes one day file.
     *
     * @param name file name, gives the day
     * @param known channel code → width; widths learned while decoding are added
     */
    fun decodeDay(data: ByteArray, name: String, known: MutableMap<Int, Int>): Day =
        DayParser(data, name, known).run()

    /** Like [decodeDays], with the file contents loaded on demand. */
    fun decodeDaysLazily(files: Map<String, () -> ByteArray>): List<Day> {
        // An empty map returns without invoking any loader.
        if (files.isEmpty()) return emptyList()
        // The loaders are kept so each learning pass can call them again. Every loader runs once
        // per learning pass and once more for decoding.
        val snapshots = files.values.toList()
        // known is mutable and shared by all decodeDay calls, so widths learned while decoding one
        // day apply to later days.
        val known = learnChannelWidthsLazily { snapshots.asSequence().map { it() } }.toMutableMap()
        // Files are decoded in calendar order. dayBase throws for a name shorter than six
        // characters before any decoding starts.
        return files.keys.sortedBy { dayBase(it) }
            .map { name -> decodeDay(files.getValue(name)(), name, known) }
    }

    /**
     * Decodes a complete log (contents per file name) with channel widths learned
     * across all files, see [decodeDay].
     */
    fun decodeDays(files: Map<String, ByteArray>): List<Day> =
        decodeDaysLazily(files.mapValues { (_, data) -> { data } })

    /**
     * Summary of a channel within a day: number of values and value range.
     */
    data class ChannelStat(
        val channelId: Int,
        val count: Int,
        val min: Double,
        val max: Double,
    )

    /** Summarizes all decoded values per channel. */
    fun channelStats(day: Day): List<ChannelStat> {
        // Keyed by the full channel code, so one channel number seen with two formats gives two
        // stats.
        val acc = HashMap<Int, ChannelStat>()
        for (sample in day.samples) {
            val value = sample.value
            val prev = acc[sample.channelId]
            // A NaN first value is replaced by the next sample, restarting the count. NaN, 3, 5
            // ends as count 2, min 3, max 5.
            acc[sample.channelId] = if (prev == null || prev.min.isNaN()) {
                ChannelStat(sample.channelId, 1, value, value)
            } else if (value.isNaN()) {
                prev.copy(count = prev.count + 1)
            } else {
                ChannelStat(
                    sample.channelId, prev.count + 1,
                    minOf(prev.min, value), maxOf(prev.max, value),
                )
            }
        }
        // Sorting by code orders by channel number, then format.
        return acc.values.sortedBy { it.channelId }
    }

    /**
     * Selected channels on the common time line of a day. Position `i`
     * of each value list belongs to time `times[i]`.
     */
    class Series(val times: List<Long>, val values: Map<Int, List<Double?>>)

    /**
     * Aligns the selected channels on the sorted times of the day (see [Series]).
     * A missing value repeats the previous one; before a channel's first value it is `null`.
     */
    fun series(day: Day, channels: Collection<Int>): Series {
        val wanted = channels.toSet()
        /**
         * Distinct times in ascending order; index maps each time to its grid position.
         */
        val times = day.samples.map { it.time }.toSortedSet().toList()
        val index = HashMap<Long, Int>()
        times.forEachIndexed { i, t -> index[t] = i }
        val grid = linkedMapOf<Int, Array<Double?>>()
        /**
         * Every wanted channel gets a column, even one with no samples, which then stays all null.
         */
        for (ch in wanted) grid[ch] = arrayOfNulls(times.size)
        for (s in day.samples) {
            // When a channel has several samples at one time, the last one in recording order
            // wins.
            if (s.channelId in wanted) grid.getValue(s.channelId)[index.getValue(s.time)] = s.value
        }
        // carry the last value forward
        for (column in grid.values) {
            for (i in 1 until column.size) {
                // For example, [null, 2, null, 5, null] becomes [null, 2, 2, 5, 5].
                if (column[i] == null) column[i] = column[i - 1]
            }
        }
        return Series(times, grid.mapValues { it.value.toList() })
    }

    /**
     * Reads channel number → name from a JSON channel list (objects with `id` and `alias`).
     * Entries without a number or with an empty alias are skipped.
     */
    fun parseChannelNames(json: String): Map<Int, String> {
        val out = HashMap<Int, String>()
        // Matches only innermost brace pairs. An object that contains nested braces is seen only
        // through its inner parts.
        val channel = Regex("""\{[^{}]*\}""")
        val id = Regex("\"id\"\\s*:\\s*(\\d+)")
        // The alias ends at the first double quote, and escape sequences are kept as written.
        val alias = Regex("\"alias\"\\s*:\\s*\"([^\"]*)\"")
        for (match in channel.findAll(json)) {
            val entry = match.value
            // Entries without an id, or with a number outside Int range, are skipped.
            val number = id.find(entry)?.groupValues?.get(1)?.toIntOrNull() ?: continue
            val name = alias.find(entry)?.groupValues?.get(1)
            // When an id appears twice, the later entry wins.
            if (!name.isNullOrEmpty()) out[number] = name
        }
        return out
    }

    /**
     * Writes the day as CSV: one row per controller time (UTC), one column per channel code.
     * Columns are named from [names] by channel number, else `CH<number>`; a channel number
     * recorded in several formats gets a `_f<format>` suffix. A value stays in its column
     * until the channel reports again.
     */
    fun toCsv(day: Day, names: Map<Int, String> = emptyMap()): String {
        // Columns follow ascending channel code.
        val channelIds = day.samples.map { it.channelId }.toSortedSet()
        // Counts distinct codes per channel number. Codes 0x41 and 0x42 both have number 2, so
        // they become columns "CH2_f1" and "CH2_f2".
        val formatsOf = channelIds.groupingBy { channelNumber(it) }.eachCount()
        fun columnName(cid: Int): String {
            val name = names[channelNumber(cid)] ?: "CH${channelNumber(cid)}"
            // suffix when the channel number appears with several formats
            val parallel = formatsOf.getValue(channelNumber(cid)) > 1
            return name + if (parallel) "_f${formatCode(cid)}" else ""
        }
        // Header row: a time column, then one column per code.
        val builder = StringBuilder("controller_time")
        for (cid in channelIds) builder.append(',').append(columnName(cid))
        builder.append('\n')

        // Long.MIN_VALUE differs from every real time, and open stops an empty row from being
        // written before the first sample.
        var currentTime = Long.MIN_VALUE
        // The row is never cleared, so a channel's value repeats in later rows until it is
        // overwritten.
        val row = arrayOfNulls<Double>(channelIds.size)
        val index = HashMap<Int, Int>()
        for ((i, cid) in channelIds.withIndex()) index[cid] = i
        var open = false

        fun flush() {
            if (!open) return
            // The controller time is shifted to unix seconds and printed in UTC.
            builder.append(STAMP_FORMAT.format(Instant.ofEpochSecond(toEpochSecond(currentTime))))
            for (value in row) builder.append(',').append(if (value == null) "" else cell(value))
            builder.append('\n')
        }

        for (sample in day.samples) {
            // A new row starts whenever the time differs from the previous sample. A time that
            // recurs later in the file therefore yields a second row.
            if (sample.time != currentTime) {
                flush()
                currentTime = sample.time
                open = true
            }
            row[index.getValue(sample.channelId)] = sample.value
        }
        // Writes the last open row.
        flush()
        return builder.toString()
    }

    private val STAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    private fun cell(value: Double): String {
        if (value.isNaN()) return "nan"
        if (value.isInfinite()) return if (value < 0) "-inf" else "inf"
        // BigDecimal takes the exact binary value, then rounds half-even to three decimals. For
        // example, 2.5 becomes "2.500" and then "2.5", and 3.0 becomes "3".
        var text = BigDecimal(value).setScale(3, RoundingMode.HALF_EVEN).toPlainString()
        // trimEnd('0') stops at the dot, so "100.000" becomes "100." and then "100".
        if ('.' in text) text = text.trimEnd('0').trimEnd('.')
        return text
    }

    /**
     * Majority width per code. On a tie, the first entry in HashMap iteration order wins.
     */
    private fun majorityWidths(vote: Map<Int, Map<Int, Int>>): Map<Int, Int> =
        vote.mapValues { (_, widths) -> widths.maxByOrNull { it.value }!!.key }

    // ---------------------------------------------------------------- offline width learning

    private fun tally(votes: HashMap<Int, HashMap<Int, Int>>, records: List<Pair<Int, Int>>) {
        // Each (code, width) pair counts as one vote.
        for ((cid, width) in records) votes.getOrPut(cid) { HashMap() }.merge(width, 1, Int::plus)
    }

    private fun learnPass(
        openAll: () -> Sequence<ByteArray>,
        known: Map<Int, Int>,
        loose: Boolean,
    ): List<List<Pair<Int, Int>>> {
        // Holds one record list per segment that was parsed exactly to its range end.
        val records = ArrayList<List<Pair<Int, Int>>>()
        for (file in openAll()) {
            // Counts only positions that carry a header; the first such segment has index 0.
            var segment = -1
            var offset = 0
            while (offset < file.size) {
                // Stepping in SEGMENT_SIZE strides means only headers at multiples of 0x2000 are
                // examined.
                if (!hasHeader(file, offset)) { offset += SEGMENT_SIZE; continue }
                segment++
                // only every sixth segment is searched
                if (segment % 6 != 0) { offset += SEGMENT_SIZE; continue }
                val span = dumpRange(file, offset)
                if (span != null) {
                    val (start, end) = span
                    // The strict search first, allowing only widths that agree with the format
                    // code.
                    var (parsed, to) = DumpSearch(file, known, strictCodes = true).search(start, end)
                    // The loose retry happens only in the second pass, and only when the strict
                    // search stopped short of the end.
                    if (to != end && loose) {
                        val alt = DumpSearch(file, known, strictCodes = false).search(start, end)
                        parsed = alt.first
                        to = alt.second
                    }
                    // Partial parses are dropped entirely; only an exact fit up to the range end
                    // votes.
                    if (parsed.isNotEmpty() && to == end) records.add(parsed)
                }
                offset += SEGMENT_SIZE
            }
        }
        return records
    }

    /**
     * The bounds check comes first, so the byte reads never pass the array end.
     */
    private fun hasHeader(data: ByteArray, pos: Int): Boolean =
        pos + 3 <= data.size && data[pos] == 0x01.toByte() &&
            data[pos + 1] == 0x0A.toByte() && data[pos + 2] == 0x00.toByte()

    /**
     * Records behind the segment header: from offset 7 up to the first later time that
     * is followed by records, or `null`.
     */
    private fun dumpRange(data: ByteArray, start: Int): Pair<Int, Int>? {
        // Records start after the 3 header bytes and the 4-byte segment time.
        val head = start + 7
        if (head > data.size) return null
        val base = u32(data, start + 3)
        // The scan for the next block time is limited to 0x1E00 bytes past the segment start.
        val stop = minOf(start + 0x1E00, data.size)
        var tp = head
        // Every byte offset is tried as a u32 time. With base 1000, a value of 1010 (delta 10)
        // ends the range there, provided records or another time follow it.
        while (tp + 4 <= stop) {
            val value = u32(data, tp)
            // The subtraction is done in Long, so values earlier than base give a negative delta
            // and fail the >= 8 test.
            val delta = value - base
            if (delta >= 8 && delta < 2 * DAY_SECONDS && recordsFollow(data, tp + 4, stop, value)) {
                return head to tp
            }
            tp++
        }
        return null
    }

    /** True if a later time or up to three records with format widths and rising codes follow [from0]. */
    private fun recordsFollow(data: ByteArray, from0: Int, stop: Int, time: Long): Boolean {
        // Walks at most three records from the candidate time.
        var pos = from0
        var previous = -1
        repeat(3) {
            if (pos + 2 > stop) return false
            // A plausible later time at any step accepts immediately.
            if (pos + 4 <= stop) {
                val delta = u32(data, pos) - time
                if (delta >= 8 && delta < 2 * DAY_SECONDS) return true
            }
            val code = u16(data, pos)
            val width = codeWidth(code) ?: return false
            // Codes must strictly rise across the checked records.
            if (code <= previous) return false
            previous = code
            pos += 2 + width
        }
        // Three records with format widths and rising codes also accept.
        return true
    }

    /** Value width given by the format code, `null` if the format is unknown. */
    private fun codeWidth(channelId: Int): Int? {
        // Formats outside the three sets, such as 0x00, give null. Such codes depend on learned
        // widths.
        return when (formatCode(channelId)) {
            in FLOAT32_CODES -> 4
            in BYTE_CODES -> 1
            in INT16_CODES -> 2
            else -> null
        }
    }

    /**
     * False for a Float32 with large bits whose value is not finite or outside 1e-4..1e6.
     */
    private fun plausibleFloat4(d: ByteArray, p: Int): Boolean {
        val bits = i32(d, p)
        val f = Float.fromBits(bits)
        // Zero, or a bit pattern whose integer magnitude is at most 1,000,000, passes. This lets
        // small integers stored in 4 bytes through.
        if (f == 0f || abs(bits.toLong()) <= 1_000_000L) return true
        if (f.isNaN() || f.isInfinite()) return false
        // 1.0f has bits 0x3F800000, which is large, finite and in range, so it passes. 1e7f fails.
        return abs(f.toDouble()) in 1e-4..1e6
    }

    /**
     * Little-endian: the low byte comes first.
     */
    private fun u16(d: ByteArray, p: Int): Int =
        (d[p].toInt() and 0xFF) or ((d[p + 1].toInt() and 0xFF) shl 8)

    /**
     * Built as a Long, so values of 2^31 and above stay positive.
     */
    private fun u32(d: ByteArray, p: Int): Long =
        (d[p].toLong() and 0xFF) or ((d[p + 1].toLong() and 0xFF) shl 8) or
            ((d[p + 2].toLong() and 0xFF) shl 16) or ((d[p + 3].toLong() and 0xFF) shl 24)

    /**
     * Bytes FF FF give 65535, which becomes -1.
     */
    private fun i16(d: ByteArray, p: Int): Int = u16(d, p).toShort().toInt()

    /**
     * Truncation keeps the 32-bit pattern, which Float.fromBits needs.
     */
    private fun i32(d: ByteArray, p: Int): Int = u32(d, p).toInt()

    /**
     * Code 0x0043 has channel number 2 and format 3.
     */
    fun channelNumber(channelId: Int): Int = channelId shr 5

    fun formatCode(channelId: Int): Int = channelId and 0x1F

    /**
     * Depth-first search for a record sequence that ends exactly at the range end;
     * failed (position, previous code) states are remembered.
     */
    private class DumpSearch(
        private val d: ByteArray,
        private val known: Map<Int, Int>,
        private val strictCodes: Boolean,
    ) {
        /**
         * The deepest state reached so far. It is the result of a partial parse and the restart
         * point for the retry.
         */
        private var deepPath: Node? = null
        private var deepPos = 0
        private var deepLast = -1
        /**
         * Counts go calls over both attempts of one instance; it is not reset on retry.
         */
        private var nodes = 0
        /**
         * Holds (position, previous code) states already proven to fail.
         */
        private val failed = HashSet<Long>()

        fun search(pos: Int, end: Int): Pair<List<Pair<Int, Int>>, Int> {
            deepPos = pos
            // A full parse reaches end, the largest possible position, so the deepest path is the
            // completing one.
            if (go(pos, -1, null, end)) return path() to end
            // If the deepest point is more than 400 bytes short of end, the search returns an
            // empty list at the start position, which learnPass rejects.
            if (end - deepPos > 400) return emptyList<Pair<Int, Int>>() to pos
            // retry from the deepest point reached
            failed.clear()
            if (go(deepPos, deepLast, deepPath, end)) return path() to end
            // Reports the deepest path and its position. Callers accept a result only when the
            // position equals end.
            return path() to deepPos
        }

        private fun path(): List<Pair<Int, Int>> = deepPath?.toList() ?: emptyList()

        private fun go(p: Int, last: Int, path: Node?, end: Int): Boolean {
            if (++nodes > DUMP_NODE_CAP) return false
            // The deepest position, previous code and path are updated together.
            if (p > deepPos) { deepPos = p; deepLast = last; deepPath = path }
            if (p == end) return true
            // Packs the position into the high 32 bits and the previous code into the low 32. A
            // previous code of -1 becomes 0xFFFFFFFF, which no u16 code can equal.
            val key = (p.toLong() shl 32) or (last.toLong() and 0xFFFFFFFFL)
            if (key in failed) return false
            val body = p + 2
            // Two bytes are needed for the code itself.
            if (body > end) return false
            val code = u16(d, p)
            // A code is rejected outright only when it does not rise, is not learned and has no
            // format width. A rising unknown code is still tried with every candidate width.
            if (code <= last && code !in known && codeWidth(code) == null) {
                failed.add(key)
                return false
            }
            val width = codeWidth(code)
            val order = ArrayList<Pair<IntArray, Int>>()
            // A learned width is the only candidate; otherwise 1, 2 and 4 are tried.
            val candidates = if (code in known) intArrayOf(known.getValue(code)) else VALUE_WIDTHS
            for (byte in candidates) {
                // Strict mode drops widths that conflict with the format. Codes with an unknown
                // format keep all three.
                if (strictCodes && width != null && width != byte) continue
                val next = body + byte
                if (next > end) continue
                // -1 means fewer than two bytes remain after the value; it is not penalised as an
                // unknown next code.
                val following = if (next + 2 <= end) u16(d, next) else -1
                // The sort key, in order: width mismatch with the format, implausible float,
                // unknown next code, ORDER rank.
                order.add(
                    intArrayOf(
                        // width differs from the format code
                        if (width != null && width != byte) 1 else 0,
                        // plausible Float32 values first
                        if (byte == 4 && plausibleFloat4(d, body)) 0 else 1,
                        // next code known
                        if (following !in known && following != -1) 1 else 0,
                        ORDER[byte],
                    ) to byte,
                )
            }
            // Lexicographic order. For a code with no format width, a plausible Float32 at width 4
            // scores 0 on the second key while widths 1 and 2 score 1, so width 4 is tried first.
            order.sortWith(
                compareBy<Pair<IntArray, Int>>({ it.first[0] }, { it.first[1] }, { it.first[2] }, { it.first[3] })
            )
            for ((_, byte) in order) {
                // Each choice prepends a Node to the path. When every width fails, the state is
                // memoized as failed.
                if (go(body + byte, code, Node(code, byte, path), end)) return true
            }
            failed.add(key)
            return false
        }
    }

    /** Search path, linked from the last record back to the first. */
    private class Node(val cid: Int, val width: Int, val next: Node?) {
        /**
         * Nodes run from the last record back to the first, so the list is reversed into recording
         * order.
         */
        fun toList(): List<Pair<Int, Int>> {
            val out = ArrayList<Pair<Int, Int>>()
            var node: Node? = this
            while (node != null) {
                out.add(node.cid to node.width)
                node = node.next
            }
            out.reverse()
            return out
        }
    }

    private const val DAY_SECONDS = 86_400L
    private const val MINIMUM_WIDTH_COUNT = 5
    /**
     * Node budget per DumpSearch instance.
     */
    private const val DUMP_NODE_CAP = 300_000
    /**
     * Node budget per RecordSolver between reset calls.
     */
    private const val SOLVE_NODE_CAP = 50_000

    /**
     * Holds all state for one decode of one file, together with the caller's width map, which it
     * extends.
     */
    private class DayParser(
        private val d: ByteArray,
        private val name: String,
        private val known: MutableMap<Int, Int>,
    ) {
        private val base = dayBase(name)
        /**
         * The narrow window is the file's day widened by 7200 seconds (DAY_SECONDS / 12) on each
         * side.
         */
        private val lo = base - DAY_SECONDS / 12
        private val hi = base + DAY_SECONDS + DAY_SECONDS / 12
        // wide window of 400 days around the file's day
        private val wlo = base - 400 * DAY_SECONDS
        private val whi = base + 400 * DAY_SECONDS
        private var segments = 0
        /**
         * Lowered by run when trailing 0xFF fill is removed; the record readers use it as their
         * bound.
         */
        private var end = d.size

        private val samples = ArrayList<Sample>()
        private val times = ArrayList<Long>()
        private val issues = ArrayList<String>()

        /**
         * isTime uses the narrow day window and isWtime the 400-day window. Both require four
         * readable bytes before end.
         */
        private fun isTime(p: Int) = p + 4 <= end && u32(d, p) in lo..hi
        private fun isWtime(p: Int) = p + 4 <= end && u32(d, p) in wlo..whi

        /**
         * True when the record at pos has a learned or format width and is followed by a known
         * code or a wide-window time.
         */
        private fun recordFits(pos: Int): Boolean {
            val code = u16(d, pos)
            val width = known[code] ?: codeWidth(code) ?: return false
            val next = pos + 2 + width
            return next + 2 <= end && (u16(d, next) in known || isWtime(next))
        }

        /**
         * A block boundary is the end, a wide-window time, or an 0xFFFF marker.
         */
        private fun atBoundary(p: Int): Boolean =
            p >= end || isWtime(p) ||
                (p + 2 <= end && u16(d, p) == 0xFFFF)

        // Built on first use, after run has trimmed the trailing fill, so the solver stops at the same end.
        private val solver by lazy { RecordSolver(d, end, known, ::isWtime) }

        fun run(): Day {
            // Trailing 0xFF bytes are treated as fill and excluded.
            while (end > 0 && d[end - 1] == 0xFF.toByte()) end--      // drop trailing 0xFF fill
            var broken = false
            val learned = sortedSetOf<Int>()

            // Unlike learnPass, this scans for headers at any offset, not only at SEGMENT_SIZE
            // multiples.
            for (segment in segmentStarts()) {
                // After an unreadable record, no further segments are decoded.
                if (broken) break
                segments++
                var q = segment + 3
                // -1 means no block time has been accepted in this segment yet.
                var last: Long = -1
                // Each iteration starts at a position that reads as a wide-window time and must
                // decide whether it is a block time or the start of records.
                while (q < end && isWtime(q)) {
                    val time = u32(d, q)
                    // known records starting right at q instead of a block time
                    val inner = if (last >= 0 && u16(d, q) in known) clean(q, firstForced = true) else null
                    val innerGap = if (inner != null && isTime(inner.second)) u32(d, inner.second) - last else null
                    // The first time in a segment is always accepted.
                    if (last < 0) {
                        times.add(time); last = time; q += 4
                    } else {
                        val gap = time - last
                        // A candidate is accepted when it is in the narrow window and 8 to 3600
                        // seconds after the last time, unless one of the two overrides below
                        // applies.
                        if (isTime(q) && gap in 8L until 3601L) {
                            // With last 1000, a candidate of 1100 (gap 100) and inner records
                            // leading to 1010 (innerGap 10), 10 + 4 < 100 holds, so q is read as
                            // records instead.
                            val innerFirst = innerGap != null && innerGap in 8L until 3601L && innerGap + 4 < gap
                            // A gap over two minutes loses to at least six known records parsing
                            // from q.
                            val longRun = gap > 120 && inner != null && inner.first.size >= 6
                            if (!innerFirst && !longRun) {
                                times.add(time); last = time; q += 4
                            }
                        } else if (inner == null) {
                            val after = q + 4
                            // && binds tighter than ||: either clean records follow the time, or q
                            // does not fit as a record (or is a narrow time) and readRecords after
                            // it succeeds.
                            if (clean(after, firstForced = true) != null ||
                                (!recordFits(q) || isTime(q)) && readRecords(after).third
                            ) {
                                times.add(time); last = time; q += 4
                            }
                        }
                    }
                    // When q was not accepted as a time, the records read here belong to the
                    // previous block time.
                    val (records, to, clean) = readRecords(q)
                    q = to
                    for ((code, raw) in records) {
                        if (code !in known) {
                            // Widths solved here enter the shared map and apply to the rest of
                            // this file and to later files.
                            learned.add(code); known[code] = raw.size
                        }
                        // Each sample is stamped with the current block time.
                        samples.add(Sample(last, code, raw))
                    }
                    // An unreadable record ends decoding of the whole file, not just this segment.
                    if (!clean) {
                        issues.add("stopped at offset 0x${q.toString(16)}: unrecognized record")
                        broken = true; break
                    }
                    // An 0xFFFF code after the records ends this segment.
                    if (q < end && u16(d, q) == 0xFFFF) break
                }
            }

            // Flags any decrease between consecutive accepted block times.
            if (times.zipWithNext().any { it.first > it.second }) {
                issues.add("controller clock runs backwards inside the file")
            }
            // Newly learned codes are listed as sorted hex values.
            if (learned.isNotEmpty()) issues.add("learned width of " + learned.joinToString(", ") { "0x%04x".format(it) })
            if (samples.isEmpty()) issues.add("no block found: not a Navigator 10 raw log")

            // start and end are the first and last accepted block times, not the minimum and
            // maximum, and 0 when none exist. widths is a copy of the map as it stands now.
            return Day(
                fileName(name).substringBefore('.'),
                times.firstOrNull() ?: 0L, times.lastOrNull() ?: 0L,
                samples, LinkedHashMap(known), segments, times.size, issues,
            )
        }

        /** Start positions of all segment headers followed by a plausible time, forwards order. */
        private fun segmentStarts(): List<Int> {
            // Collects headers in file order.
            val out = ArrayList<Int>()
            var from = 0
            while (true) {
                val at = indexOfHeader(from)
                // Stops at the trimmed end even though indexOfHeader scans the full array.
                if (at < 0 || at > end) break
                // A header is kept only if a wide-window time follows it.
                if (isWtime(at + 3)) out.add(at)
                // Advancing by one byte finds every later header, including overlapping ones.
                from = at + 1
            }
            return out
        }

        /**
         * Reads records from [from0] up to the next time, an 0xFFFF marker or the end.
         * Unknown widths are solved from the following bytes. The flag is false when a record
         * could not be read or no record was read.
         */
        private fun readRecords(from0: Int): Triple<List<Pair<Int, ByteArray>>, Int, Boolean> {
            // Records are read until a wide time, 0xFFFF or end. The flag is true only when at
            // least one record was read.
            var q = from0
            val records = ArrayList<Pair<Int, ByteArray>>()
            var first = true
            while (true) {
                val body = q + 2
                // The first record may start at a position that looks like a time; later positions
                // that look like a time end the records.
                if (body > end || (!first && isWtime(q))) return Triple(records, q, records.size >= 1)
                val code = u16(d, q)
                if (code == 0xFFFF) return Triple(records, q, records.size >= 1)
                var width = known[code]
                if (width == null) {
                    var found: List<Pair<Int, Int>>? = null
                    // Tries strict then loose, each with depths 2, 4, 7 and 12. Every attempt
                    // restarts the node budget.
                    search@ for (strict in listOf(true, false)) {
                        for (depth in intArrayOf(2, 4, 7, 12)) {
                            solver.reset()
                            // The previous record's code is passed for the strict rising-code
                            // check.
                            found = solver.solve(q, depth, records.lastOrNull()?.first ?: -1, strict)
                            if (found != null) break@search
                        }
                    }
                    // Only the first solved width is used; the following records are read on later
                    // loop turns.
                    width = found?.firstOrNull()?.second ?: return Triple(records, q, false)
                }
                // a regular block starting inside the value ends the records here
                for (k in 1 until width) {
                    if (isWtime(body + k) && regularBlock(q + 6 + k)) {
                        return Triple(records, body + k, records.size >= 1)
                    }
                }
                // A value running past end marks the read as failed.
                if (body + width > end) return Triple(records, q, false)
                // Copies the value bytes so each Sample owns its own array.
                records.add(code to d.copyOfRange(body, body + width))
                q += 2 + width
                first = false
            }
        }

        /** True if at least six known records with rising codes start at [p0]. */
        private fun regularBlock(p0: Int): Boolean {
            // Counts consecutive records with learned widths and rising codes.
            var p = p0; var previous = -1; var records = 0
            while (p + 2 <= end) {
                if (records > 0 && isWtime(p)) return records >= 6
                val code = u16(d, p)
                if (code == 0xFFFF) return records >= 6
                val width = known[code] ?: return false
                // The first code must be below 0x100, meaning channel number below 8.
                if (records == 0 && code >= 0x100) return false
                // A non-rising code ends the run, which counts if six records were already seen.
                if (code <= previous) return records >= 6
                previous = code; records++
                p += 2 + width
            }
            return records >= 6
        }

        /**
         * Codes of the known records from [from0] that end at a block boundary, with the end
         * position, or `null`.
         */
        private fun clean(from0: Int, firstForced: Boolean): Pair<List<Int>, Int>? {
            // Succeeds only when every record has a learned width.
            var p = from0
            val codes = ArrayList<Int>()
            var first = true
            while (true) {
                val body = p + 2
                // Parsed as body > end || ((!first || !firstForced) && isWtime(p)). With
                // firstForced set, the first position is not tested as a time.
                if (body > end || (!first || !firstForced) && isWtime(p)) break
                val code = u16(d, p)
                if (code == 0xFFFF) break
                val width = known[code]
                // An unknown code or a truncated value makes the whole run fail.
                if (width == null || body + width > end) return null
                codes.add(code)
                p += width + 2
                first = false
            }
            // Needs at least one record and must stop exactly at a boundary.
            if (codes.isNotEmpty() && atBoundary(p)) return codes to p
            return null
        }

        /**
         * Linear byte scan for the three header bytes over the full array.
         */
        private fun indexOfHeader(from: Int): Int {
            var p = from
            while (p + SEGMENT_HEADER.size <= d.size) {
                if (hasHeader(d, p)) return p
                p++
            }
            return -1
        }
    }

    private class RecordSolver(
        private val d: ByteArray,
        private val end: Int,
        private val known: Map<Int, Int>,
        private val isTime: (Int) -> Boolean,
    ) {
        private var nodes = 0

        fun reset() {
            nodes = 0
        }

        /**
         * Cheapest record sequence of up to [depth] records from [pos] until a known code,
         * a time or the end: fewest unknown codes first, then smallest widths.
         * `null` if none is found.
         */
        fun solve(pos: Int, depth: Int, last: Int, strict: Boolean): List<Pair<Int, Int>>? {
            // Reaching end or a time ends the sequence successfully with no further records.
            if (pos >= end || isTime(pos)) return emptyList()
            if (depth == 0) return null
            val code = u16(d, pos)
            // The search fails on budget exhaustion, on codes 0x0000 or 0xFFFF, or when no widths
            // are known at all.
            nodes++
            if (nodes > SOLVE_NODE_CAP || code == 0x0000 || code == 0xFFFF || known.isEmpty()) return null
            // A known code ends the sequence; the known record itself is not included.
            if (code in known) return emptyList()
            if (strict && code <= last) return null
            // widths followed by a known code or a time are tried first
            val fitting = VALUE_WIDTHS.filter {
                pos + 2 + it + 2 <= end &&
                    (u16(d, pos + 2 + it) in known || isTime(pos + 2 + it))
            }
            val candidates = fitting + VALUE_WIDTHS.filter { it !in fitting }
            var best: List<Pair<Int, Int>>? = null; var bestCost: List<Int>? = null
            for (byte in candidates) {
                val next = pos + 2 + byte
                if (next > end) continue
                val tail = solve(next, depth - 1, code, strict) ?: continue
                val full = listOf(code to byte) + tail
                // Score is [unknown-code count, widths in order]. Among [1, 1] and [1, 2, 1],
                // position 1 compares 1 < 2, so the first wins.
                val score = listOf(full.count { it.first !in known }) + full.map { it.second }
                if (bestCost == null || less(score, bestCost)) { best = full; bestCost = score }
            }
            return best
        }

        private fun less(a: List<Int>, b: List<Int>): Boolean {
            for (i in a.indices) {
                if (i >= b.size) return false
                if (a[i] != b[i]) return a[i] < b[i]
            }
            // When one score is a prefix of the other, the shorter one is less.
            return a.size < b.size
        }
    }

    /** One decoded record: controller time, channel code and raw value bytes. */
    class Sample(val time: Long, val channelId: Int, val raw: ByteArray) {
        /**
         * Decoded on every access, not cached. Raw lengths other than 1, 2 or 4 throw, as in
         * decodeValue.
         */
        val value: Double get() = decodeValue(channelId, raw)
    }

    /**
     * A decoded day file.
     *
     * @property samples all decoded values in recording order.
     * @property widths channel code → value width, including widths learned while decoding.
     * @property issues non-fatal findings.
     */
    class Day(
        val name: String,
        val start: Long,
        val end: Long,
        val samples: List<Sample>,
        val widths: Map<Int, Int>,
        val segments: Int,
        val blocks: Int,
        val issues: List<String>,
    )

    /**
     * 0x2000 is 8192 bytes.
     */
    const val SEGMENT_SIZE = 0x2000
}

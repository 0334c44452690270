/*
 * Builds Navigator raw log days byte by byte with the helpers at the end, then checks RawLog's
 * decoding: widths learned across files and by majority, calendar order, issues, lazy loading,
 * channel statistics, series, CSV output and the small value and time helpers. Each record is a
 * little-endian 2-byte channel code followed by a value, each block is a 4-byte time and its
 * records, and each segment is a header, then blocks, then 0xFF fill.
 */
package com.brireto.heatpumpservicetool.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RawLogTest {
    /**
     * t is 08:00 of the day named by the file, as the CSV times below show.
     */
    private val base = RawLog.dayBase("240315.dat")
    private val t = base + 8 * 3600

    // Day 240315: widths learned from its first segment (0x80 has no format width), then 0xA0,
    // never seen before, is the last record ahead of the trailing 0xFF fill, so its width is solved.
    private val dayA = segment(
        block(t, float(0x21, 21.5f), byte(0x46, -3), short(0x6B, -300), short(0x80, 1234)),
        block(t + 60, float(0x21, 22.25f), byte(0x46, 4), short(0x6B, 301), short(0x80, 1235)),
    ) + segment(
        block(t + 600, float(0x21, 23f), short(0x80, 7)),
        block(t + 660, byte(0x46, 5), byte(0xA0, 10)),
    )

    // Day 240316 teaches no width of its own: it decodes only with the widths of other files.
    private val dayB = segment(
        block(base + 90_000, float(0x21, 20f), short(0x80, 99)),
        block(base + 90_030, float(0x21, 19.5f)),
    )

    @Test
    fun decodesDaysInCalendarOrderWithWidthsLearnedAcrossFiles() {
        // The path prefix is dropped from the names and days come sorted by name; a file of only
        // 0xFF fill still gives a day, with an issue.
        val files = mapOf("240316.dat" to dayB, "logs/240314.dat" to ByteArray(300) { -1 }, "240315.dat" to dayA)
        val days = RawLog.decodeDays(files)
        assertEquals(listOf("240314", "240315", "240316"), days.map { it.name })
        assertEquals(listOf("no block found: not a Navigator 10 raw log"), days[0].issues)
        val a = days[1]
        assertEquals(
            listOf(
                "0 21 21.5", "0 46 -3.0", "0 6b -300.0", "0 80 1234.0", "60 21 22.25", "60 46 4.0", "60 6b 301.0",
                "60 80 1235.0", "600 21 23.0", "600 80 7.0", "660 46 5.0", "660 a0 10.0",
            ),
            a.samples.map { "${it.time - t} ${it.channelId.toString(16)} ${it.value}" },
        )
        // The day spans its first to its last block time, with two segments and four blocks.
        assertEquals(listOf(t, t + 660, 2L, 4L), listOf(a.start, a.end, a.segments.toLong(), a.blocks.toLong()))
        assertEquals(listOf("learned width of 0x00a0"), a.issues)
        // Widths are bytes per value: 4 for the floats, 1 for the byte records and 2 for the
        // shorts.
        assertEquals(mapOf(0x21 to 4, 0x46 to 1, 0x6B to 2, 0x80 to 2, 0xA0 to 1), a.widths)
        val b = days[2]
        assertEquals(listOf("21 20.0", "80 99.0", "21 19.5"), b.samples.map { "${it.channelId.toString(16)} ${it.value}" })
        assertTrue(b.issues.isEmpty())
        // Decoded alone with an empty width map, dayB stops at its first record, since it teaches
        // no widths of its own.
        assertEquals(listOf("stopped at offset 0x7: unrecognized record", "no block found: not a Navigator 10 raw log"), RawLog.decodeDay(dayB, "240316.dat", mutableMapOf()).issues)

        var loads = 0
        // Each map value is a loader; over the three files the decode calls them nine times in
        // all, and the sample counts match those from decodeDays.
        val lazily = RawLog.decodeDaysLazily(files.mapValues { (_, data) -> { loads++; data } })
        assertEquals(days.map { it.samples.size }, lazily.map { it.samples.size })
        assertEquals(9, loads)
    }

    @Test
    fun widthsAreLearnedByMajority() {
        val dayC = segment(
            block(t, float(0x21, 1f), byte(0x46, 1), short(0x6B, 1), byte(0x80, 5)),
            block(t + 60, float(0x21, 2f), byte(0x46, 2), short(0x6B, 2), byte(0x80, 6)),
        )
        // dayC alone stores 0x80 in one byte; with two copies of dayA, which store it in two
        // bytes, the larger count wins.
        assertEquals(1, RawLog.learnChannelWidths(listOf(dayC))[0x80])
        assertEquals(2, RawLog.learnChannelWidths(listOf(dayA, dayC, dayA))[0x80])
    }

    @Test
    fun channelStatsSeriesAndCsv() {
        val day = RawLog.decodeDays(
            mapOf(
                "240315.dat" to segment(
                    block(t, float(0x21, 0.0625f), float(0x23, 1.23456f), byte(0x42, 255), short(0x80, 100)),
                    block(t + 60, float(0x21, Float.POSITIVE_INFINITY), float(0x23, Float.NEGATIVE_INFINITY)),
                    block(t + 120, float(0x21, Float.NaN), byte(0x42, 7)),
                ),
            ),
        ).single()
        // NaN counts as a sample but is left out of min and max; 0x42 is read unsigned, so 255
        // stays 255.
        assertEquals(
            listOf("21 3 0.0625 Infinity", "23 2 -Infinity 1.2345600128173828", "42 2 7.0 255.0", "80 1 100.0 100.0"),
            RawLog.channelStats(day).map { "${it.channelId.toString(16)} ${it.count} ${it.min} ${it.max}" },
        )
        val series = RawLog.series(day, listOf(0x42, 0xA0))
        assertEquals(listOf(t, t + 60, t + 120), series.times)
        // Each channel's last value carries forward to later block times, and a channel with no
        // samples gives null at every time.
        assertEquals(mapOf(0x42 to listOf(255.0, 255.0, 7.0), 0xA0 to listOf(null, null, null)), series.values)
        val names = RawLog.parseChannelNames("""[{"id":1,"alias":"Flow"},{"id":2,"alias":""},{"id":4,"alias":"Pump"},{"alias":"x"}]""")
        // Entries with an empty alias or without an id are dropped.
        assertEquals(mapOf(1 to "Flow", 4 to "Pump"), names)
        // Just as channelNumber and formatCode split 0x43 into 2 and 3, they place 0x21 and 0x23
        // both on channel 1, named Flow, so their columns get format suffixes. Channel 2 has no
        // name and becomes CH2. Values show three decimals, or none when whole; infinities and NaN
        // appear as inf, -inf and nan, and an empty cell repeats the last value.
        assertEquals(
            """
            controller_time,Flow_f1,Flow_f3,CH2,Pump
            2024-03-15 08:00:00,0.062,1.235,255,100
            2024-03-15 08:01:00,inf,-inf,255,100
            2024-03-15 08:02:00,nan,-inf,7,100

            """.trimIndent(),
            RawLog.toCsv(day, names),
        )
    }

    @Test
    fun helpersForCallers() {
        // The format code picks the decoding: 2 is an unsigned byte, 6 a signed byte, 3 a signed
        // little-endian short or a float depending on length, and 11 a 4-byte integer. A length
        // that fits no width, like 3 bytes for format 3, throws.
        assertEquals(255.0, RawLog.decodeValue(0x42, byteArrayOf(-1)), 0.0)
        assertEquals(-1.0, RawLog.decodeValue(0x46, byteArrayOf(-1)), 0.0)
        assertEquals(-2.0, RawLog.decodeValue(0x43, byteArrayOf(-2, -1)), 0.0)
        assertEquals(1.0, RawLog.decodeValue(0x43, byteArrayOf(0, 0, -128, 63)), 0.0)
        assertEquals(1_065_353_216.0, RawLog.decodeValue(0x4B, byteArrayOf(0, 0, -128, 63)), 0.0)
        assertThrows(IllegalArgumentException::class.java) { RawLog.decodeValue(0x43, ByteArray(3)) }
        // The six digits give the day: 000102 is one day after the base, so 86,400 seconds. A path
        // with backslashes works, and a name with five digits throws.
        assertEquals(86_400L, RawLog.dayBase("C:\\logs\\000102_a.dat"))
        assertThrows(IllegalArgumentException::class.java) { RawLog.dayBase("logs/24031.dat") }
        // Controller seconds count from an epoch 946,684,800 seconds after the Unix epoch.
        assertEquals(946_684_860L, RawLog.toEpochSecond(60))
        assertEquals(listOf(2, 3), listOf(RawLog.channelNumber(0x43), RawLog.formatCode(0x43)))
    }

    /**
     * Returns a little-endian buffer of exactly size bytes, the byte order the log stores values
     * in.
     */
    private fun le(size: Int, put: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(put).array()

    private fun float(code: Int, value: Float) = le(6) { putShort(code.toShort()); putFloat(value) }

    private fun byte(code: Int, value: Int) = le(3) { putShort(code.toShort()); put(value.toByte()) }

    private fun short(code: Int, value: Int) = le(4) { putShort(code.toShort()); putShort(value.toShort()) }

    private fun block(time: Long, vararg records: ByteArray) = records.fold(le(4) { putInt(time.toInt()) }, ByteArray::plus)

    /** A segment: its header, then blocks whose first time is the segment's time, padded with 0xFF fill. */
    private fun segment(vararg blocks: ByteArray): ByteArray {
        val data = blocks.fold(RawLog.SEGMENT_HEADER, ByteArray::plus)
        // Fills the rest of the segment, up to SEGMENT_SIZE, with 0xFF bytes.
        return data + ByteArray(RawLog.SEGMENT_SIZE - data.size) { -1 }
    }
}

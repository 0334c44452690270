/*
 * Tests the NavigatorFrames helpers without a connection: the JSON request builders, the statistic
 * and graph answer parsers, and the float rounding helper, with answers parsed through MiniJson
 * first.
 */
package com.brireto.heatpumpservicetool.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigatorFramesTest {
    @Test
    fun requestBuildersClampTheirInputs() {
        // Shows the clamping by example: id -3 becomes 0, fromSecs 0 becomes 1, a step of 30
        // becomes 0 while 15 is kept, and fromSecs 2,000,000 is cut to 1,000,000.
        assertEquals(
            """{"controller":"graph","command":"detail","data":{"id":0,"fromSecs":1,"stepSecs":0}}""",
            graphDetailRequest(-3, 0, 30),
        )
        assertTrue(graphDetailRequest(2, 2_000_000, 15).endsWith(""""id":2,"fromSecs":1000000,"stepSecs":15}}"""))
        assertEquals(
            """{"controller":"statistic","command":"detail","data":{"statisticType":0,"periodType":3,"statisticSubType":null}}""",
            statisticDetailRequest(-1, 3),
        )
    }

    @Test
    fun aNoteReplacesTheStatisticData() {
        // A note makes the detail unavailable and empties rows, even though daily data is present.
        val detail = parseStatisticDetail(json("""{"name":"Heat","note":{"text":"no data","type":"info"},"data":{"daily":[{"date":"d","a":1}]}}"""))
        assertFalse(detail.available)
        assertEquals("no data", detail.note)
        assertTrue(detail.rows.isEmpty())
    }

    @Test
    fun statisticPeriodKeyAndValues() {
        val answer = json(
            """{"name":"Heat","data":{"monthly":[{"date":"2024-02","idx":2,"heating":"12.5","cooling":"n/a"}],
               "weekly":[{"date":"w1","idx":1,"heating":1},{},{"date":"w2","defrost":2.100000023841858}],"typeDict":{"heating":"kWh","x":""}}}""",
        )
        // With no period asked for, weekly is picked here. Its entry without a date is dropped,
        // columns follow first appearance and leave out date and idx, and typeDict drops the empty
        // unit.
        val picked = parseStatisticDetail(answer)
        assertEquals("weekly", picked.periodKey)
        assertEquals(listOf("w1", "w2"), picked.rows.map { it.date })
        assertEquals(listOf("heating", "defrost"), picked.columns)
        // 2.100000023841858 is a float's 2.1 widened to a double, and it comes back as 2.1.
        assertEquals(2.1, picked.rows[1].values["defrost"]!!, 0.0)
        assertEquals(mapOf("heating" to "kWh"), picked.typeDict)
        val monthly = parseStatisticDetail(answer, StatisticPeriod.MONTHLY).rows.single()
        assertEquals(2, monthly.idx)
        assertEquals(12.5, monthly.values["heating"]!!, 0.0)
        // The text "12.5" is read as a number, while a value that is not a number, like "n/a",
        // keeps its key with a null value.
        assertTrue(monthly.values.containsKey("cooling"))
        assertNull(monthly.values["cooling"])
    }

    @Test
    fun graphParsersDropBadPointsAndChannels() {
        val detail = parseGraphDetail(
            json(
                """{"name":"Temps","navigation":{},"channels":[{"id":0,"data":{"1":1}},
                   {"id":"3","originalName":"T3","info":{"id":3,"name":"Flow","unit":"°C","legend":true},
                    "data":{"200":2,"x":1,"100":"1.5","150":"abc","300":"NaN","50":21.100000381469727}}]}""",
            ),
        )
        // An empty navigation object gives null. The channel with id 0 is dropped, while the one
        // whose id is the text "3" is kept.
        assertNull(detail.navigation)
        val series = detail.channels.single()
        assertEquals(3, series.id)
        assertEquals("°C", series.info!!.shortcut)
        assertTrue(series.info!!.diagramVisible)
        // Points are sorted by time. Keys that are not numbers are dropped, as are the values
        // "abc" and "NaN", and 21.100000381469727 is rounded to 21.1.
        assertEquals(listOf(50L, 100L, 200L), series.points.map { it.timeSecs })
        assertEquals(listOf(21.1, 1.5, 2.0), series.points.map { it.value })
        // In the catalog, id -1 is dropped, unit becomes shortcut, and the group text "4" becomes
        // typeId.
        val catalog = parseGraphCatalog(json("""{"group":[{"name":"Heating","channels":[{"id":-1},{"id":2,"name":"Out","unit":"K","group":"4"}]}]}"""))
        val channel = catalog.groups.single().channels.single()
        assertEquals(listOf("Out", "K"), listOf(channel.name, channel.shortcut))
        assertEquals(4, channel.typeId)
    }

    @Test
    fun withoutFloat32RemainderKeepsTheShortestDecimal() {
        assertEquals(21.1, withoutFloat32Remainder(21.100000381469727), 0.0)
        assertEquals(0.125, withoutFloat32Remainder(0.125), 0.0)
        assertTrue(withoutFloat32Remainder(Double.NaN).isNaN())
    }

    private fun json(text: String) = MiniJson.parse(text)
}

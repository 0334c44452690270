/*
 * Checks that MiniJson.parse builds each value kind from one mixed object, and that it throws
 * IllegalArgumentException for a list of malformed texts.
 */
package com.brireto.heatpumpservicetool.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MiniJsonTest {
    @Test
    fun parsesEveryKindOfValue() {
        val obj = MiniJson.parse(""" { "s" : "a\"b\\c\u00e9\n", "n": [-1.5e2, 0.25, 12], "t": true, "f": false, "z": null, "o": {} } """) as MiniJson.Obj
        assertEquals("a\"b\\cé\n", (obj["s"] as MiniJson.Str).value)
        val numbers = (obj["n"] as MiniJson.Arr).items.map { it as MiniJson.Num }
        assertEquals(-150.0, numbers[0].toDoubleOrNull()!!, 0.0)
        assertEquals(0.25, numbers[1].toDoubleOrNull()!!, 0.0)
        assertNull(numbers[1].toIntOrNull())
        assertEquals(12, numbers[2].toIntOrNull())
        assertEquals(12L, numbers[2].toLongOrNull())
        assertTrue((obj["t"] as MiniJson.Bool).value)
        assertFalse((obj["f"] as MiniJson.Bool).value)
        assertSame(MiniJson.Null, obj["z"])
        assertTrue((obj["o"] as MiniJson.Obj).entries.isEmpty())
        assertNull(obj["missing"])
    }

    @Test
    fun refusesMalformedText() {
        for (text in listOf("", "{", "[1,]", "{\"a\" 1}", "\"open", "01", "1.", "-", "tru", "[1] 2", "{'a':1}", "\"\\x\"", "\"\\u00\"")) {
            assertThrows(text, IllegalArgumentException::class.java) { MiniJson.parse(text) }
        }
    }
}

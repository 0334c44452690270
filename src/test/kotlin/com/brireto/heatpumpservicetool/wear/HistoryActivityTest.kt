/*
 * Runs HistoryActivity under Robolectric against a ControllerStub on the Navigator WebSocket port.
 * The tests find the controls by their child position in the scrolled layout, read each period and
 * statistic, and check the rendered rows, the graph views, the missing-input message and the
 * failure text. The read helper waits while the controls are disabled, and drives the main looper
 * so that results posted to it appear.
 */
package com.brireto.heatpumpservicetool.wear

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.brireto.heatpumpservicetool.protocol.NAVIGATOR_WEBSOCKET_PORT
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ControllerStub

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private lateinit var controller: ControllerStub
    private lateinit var root: LinearLayout
    /**
     * Child 0 is the title, children 1 to 5 are the inputs and the button, and child 6 is the
     * result list.
     */
    private val host get() = root.getChildAt(1) as EditText
    private val pin get() = root.getChildAt(2) as EditText
    private val period get() = root.getChildAt(3) as Spinner
    private val statistic get() = root.getChildAt(4) as Spinner
    private val read get() = root.getChildAt(5) as Button
    private val result get() = root.getChildAt(6) as LinearLayout

    @Before
    fun start() {
        // The activity takes only a host and a PIN, so the stub listens on the fixed Navigator
        // port.
        controller = ControllerStub(NAVIGATOR_WEBSOCKET_PORT, PIN, File("stubs/controller-data.json")).startAndWait()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals("Heat pump", activity.title.toString())
        root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        assertEquals("Heat pump", (root.getChildAt(0) as TextView).text.toString())
    }

    @After
    fun stop() = controller.stop()

    @Test
    fun readWithoutHostOrPinAsksForTheConnection() {
        pin.setText(PIN)
        read.performClick()
        assertEquals(listOf("Enter host and PIN"), shown())
        host.setText("127.0.0.1")
        pin.setText("")
        read.performClick()
        assertEquals(listOf("Enter host and PIN"), shown())
        assertTrue(read.isEnabled)
    }

    @Test
    fun statisticHistoryForEachPeriodAndStatistic() {
        // Numbers are grouped and lose trailing zeros, as in 3,120.5 and 301, and units appear
        // only where the statistic has them.
        assertEquals(listOf("2024-01-02\nHeating 14.25 kWh\nCooling 0 kWh", "2024-01-01\nHeating 12.5 kWh\nDefrost 0.4 kWh"), read(0, 0))
        assertEquals(listOf("2024-W01\nHeating 88.75 kWh\nDefrost 2.5 kWh"), read(1, 0))
        assertEquals(listOf("2024-01\nHeating 27.75 kWh", "2023-12\nHeating 301 kWh"), read(2, 0))
        assertEquals(listOf("2023\nHeating 3,120.5 kWh\nCooling 210 kWh"), read(3, 0))
        assertEquals(listOf("2024-01-02\nHeating 9\npumpHours 11"), read(0, 1))
        assertEquals(listOf("No data"), read(0, 2))
        assertEquals(listOf("No data"), read(1, 2))
        assertEquals(listOf("No data"), read(2, 4))
        // All twenty period and statistic pairs are checked, and none may fail.
        for (period in 0..3) for (statistic in 0..4) assertTrue(read(period, statistic).none { it == "Read failed" })
    }

    @Test
    fun graphsShowEachChannelWithFinitePoints() {
        read(0, 0)
        // Period 4 switches to graphs: the statistic choice is hidden and earlier results are
        // cleared.
        period.setSelection(4)
        idle()
        assertEquals(View.GONE, statistic.visibility)
        assertEquals(0, result.childCount)
        // Each channel gives a summary text followed by a chart view; a channel without a name is
        // shown as Channel 3.
        assertEquals(listOf("Flow\n5 points, last 35.5 °C", "chart", "Channel 3\n3 points, last 60.5 %", "chart"), read(4))
        period.setSelection(1)
        idle()
        assertEquals(View.VISIBLE, statistic.visibility)
    }

    @Test
    fun aWrongPinOrNoControllerFails() {
        // A wrong PIN and a stopped controller both end in the same failure text.
        assertEquals(listOf("Read failed"), read(0, 0, pin = "9999"))
        controller.stop()
        assertEquals(listOf("Read failed"), read(4))
    }

    /**
     * The selections are applied and the looper idled before the click, so the activity sees them.
     * During the read every control is disabled, and the loop polls for up to 30 seconds, idling
     * the main looper so posted results are shown.
     */
    private fun read(periodIndex: Int, statisticIndex: Int = 0, pin: String = PIN): List<String> {
        period.setSelection(periodIndex)
        statistic.setSelection(statisticIndex)
        idle()
        host.setText("127.0.0.1")
        this.pin.setText(pin)
        read.performClick()
        val controls = listOf(read, period, statistic, host, this.pin)
        assertFalse(controls.any { it.isEnabled })
        val deadline = System.currentTimeMillis() + 30_000
        while (!read.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle()
        }
        assertTrue(controls.all { it.isEnabled })
        return shown()
    }

    /**
     * Any child that is not a TextView, that is each graph view, is reported as chart.
     */
    private fun shown() = (0 until result.childCount).map { (result.getChildAt(it) as? TextView)?.text?.toString() ?: "chart" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        const val PIN = "4711"
    }
}

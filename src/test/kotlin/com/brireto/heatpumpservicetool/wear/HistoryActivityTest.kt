package com.brireto.heatpumpservicetool.wear

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @Test
    fun readWithoutHostOrPinAsksForTheConnection() {
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val root = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val host = root.getChildAt(1) as EditText
        val pin = root.getChildAt(2) as EditText
        val read = root.getChildAt(5) as Button
        val result = root.getChildAt(6) as LinearLayout
        assertEquals("Heat pump", (root.getChildAt(0) as TextView).text.toString())
        pin.setText("1234")
        read.performClick()
        assertEquals(activity.getString(R.string.enter_connection), (result.getChildAt(0) as TextView).text.toString())
        host.setText("127.0.0.1"); pin.setText("")
        read.performClick()
        assertEquals(1, result.childCount)
        assertEquals("Enter host and PIN", (result.getChildAt(0) as TextView).text.toString())
    }
}

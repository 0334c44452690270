/*
 * Builds a screen where the user enters a host and PIN, picks a statistic period or graph mode,
 * and reads history from NavigatorWebService. readHistory checks the input and permission,
 * disables the controls, then launches a coroutine that calls showStatistic or showGraphs. Both of
 * those clear and refill the shared result column, as text rows or as small SeriesView line
 * charts. The coroutine scope is cancelled in onDestroy.
 */
package com.brireto.heatpumpservicetool.wear

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.brireto.heatpumpservicetool.protocol.GraphPoint
import com.brireto.heatpumpservicetool.protocol.NAVIGATOR_MAX_WINDOW_SECONDS
import com.brireto.heatpumpservicetool.protocol.NavigatorWebService
import com.brireto.heatpumpservicetool.protocol.StatisticPeriod
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HistoryActivity : Activity() {
    private companion object {
        const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * lets the coroutine body update views directly between suspend calls.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val number = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }
    /**
     * Positions up to the last StatisticPeriod entry pick that period; any later position gives
     * null in readHistory's getOrNull and so selects graph mode.
     */
    private val periodLabels = listOf(R.string.daily, R.string.weekly, R.string.monthly, R.string.yearly, R.string.graph)
    /**
     * Each pair holds the statistic id passed to statisticDetail and its label, and the statistic
     * spinner position indexes this list; id 6 gets a kWh suffix in showStatistic.
     */
    private val statisticalSeries = listOf(6 to R.string.heat, 0 to R.string.heating_runtime, 2 to R.string.aux_runtime, 3 to R.string.heat_management, 4 to R.string.aux_management)
    private lateinit var host: EditText
    private lateinit var pin: EditText
    private lateinit var period: Spinner
    private lateinit var statistic: Spinner
    private lateinit var read: Button
    private lateinit var result: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val round = resources.configuration.isScreenRound
        // Round screens get more padding so content stays clear of the curved edge.
        val root = column().apply { setPadding(px(if (round) 24 else 12), px(if (round) 26 else 10), px(if (round) 24 else 12), px(if (round) 26 else 10)) }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        root.addView(text(getString(R.string.app_name), 18f).apply { gravity = Gravity.CENTER })
        host = edit(R.string.host_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        pin = edit(R.string.pin_hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        root.addView(host); root.addView(pin)
        period = picker(periodLabels).also { root.addView(it) }
        statistic = picker(statisticalSeries.map { it.second }).also { root.addView(it) }
        read = Button(this).apply { setText(R.string.read); setOnClickListener { readHistory() } }.also(root::addView)
        result = column().also(root::addView)
        // The last period entry (beyond the statistic periods) shows graphs, which need no statistic choice
        period.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Clearing the result here keeps output from the previous mode from lingering.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) { statistic.visibility = if (index in StatisticPeriod.entries.indices) View.VISIBLE else View.GONE; result.removeAllViews() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun readHistory() {
        val address = host.text.toString().trim(); val credential = pin.text.toString()
        result.removeAllViews()
        if (address.isBlank() || credential.isBlank()) { result.addView(text(getString(R.string.enter_connection))); return }
        // On SDK 37 and later without the grant, the read stops after the request is made, so the
        // user must tap Read again once permission is given.
        if (Build.VERSION.SDK_INT >= 37 && checkSelfPermission(LOCAL_NETWORK_PERMISSION) != PackageManager.PERMISSION_GRANTED) { result.addView(text(getString(R.string.permission))); requestPermissions(arrayOf(LOCAL_NETWORK_PERMISSION), 1); return }
        val cyclePeriod = StatisticPeriod.entries.getOrNull(period.selectedItemPosition)
        // This is read even in graph mode, where showGraphs ignores it.
        val statisticId = statisticalSeries[statistic.selectedItemPosition].first
        // Disabling these prevents a second concurrent read or edits mid-request; the finally
        // block re-enables exactly this list.
        val controls = listOf(read, period, statistic, host, pin).onEach { it.isEnabled = false }
        result.addView(text(getString(R.string.loading)))
        worker.launch {
            try {
                // use closes the service after either path, including on failure.
                NavigatorWebService(address, credential, timeoutMs = 6_000).use { navigator ->
                    if (cyclePeriod == null) showGraphs(navigator) else showStatistic(navigator, statisticId, cyclePeriod)
                }
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) { result.removeAllViews(); result.addView(text(getString(R.string.failed))) } finally { controls.forEach { it.isEnabled = true } }
        }
    }

    private suspend fun showStatistic(navigator: NavigatorWebService, statisticId: Int, cyclePeriod: StatisticPeriod) {
        val detail = navigator.statisticDetail(statisticId, cyclePeriod)
        result.removeAllViews()
        // Rows are shown newest first, and null values are dropped. For example, with id 6,
        // heating 12.5 and cooling null, the row prints the date and then "<heating label> 12.5
        // kWh". A row with no values left is skipped.
        detail.rows.sortedByDescending { it.date }.forEach { row ->
            val values = row.values.mapNotNull { (key, value) -> value?.let { "${label(key)} ${number.format(it)}${if (statisticId == 6) " kWh" else ""}" } }
            if (values.isNotEmpty()) result.addView(text("${row.date}\n${values.joinToString("\n")}").apply { setPadding(0, px(8), 0, px(8)) })
        }
        // This fires when every row was empty or none came back.
        if (result.childCount == 0) result.addView(text(getString(R.string.unavailable)))
    }

    private suspend fun showGraphs(navigator: NavigatorWebService) {
        val detail = navigator.graphDetail(1, NAVIGATOR_MAX_WINDOW_SECONDS)
        result.removeAllViews()
        detail.channels.forEach { series ->
            val points = series.points.filter { it.value.isFinite() }
            if (points.isEmpty()) return@forEach
            val title = series.info?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.channel, series.id)
            // The value shown is the last point, with an empty unit when the channel has none.
            result.addView(text("$title\n${getString(R.string.graph_points, points.size, "${number.format(points.last().value)} ${series.info?.shortcut.orEmpty()}")}"))
            // The chart fills the width, and the height is 58 dp.
            result.addView(SeriesView(this, points), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(58)))
        }
        if (result.childCount == 0) result.addView(text(getString(R.string.unavailable)))
    }

    /**
     * Keys not listed here are shown as they are.
     */
    private fun label(key: String) = when (key) { "heating" -> getString(R.string.heating); "cooling" -> getString(R.string.cooling); "defrost" -> getString(R.string.defrost); "priority" -> getString(R.string.priority); else -> key }
    /**
     * Turning off saving and autofill keeps the host and PIN out of restored instance state and
     * autofill suggestions.
     */
    private fun edit(hint: Int, type: Int) = EditText(this).apply { setSingleLine(); setHint(hint); inputType = type; isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO }
    private fun picker(labels: List<Int>) = Spinner(this).apply { adapter = ArrayAdapter(this@HistoryActivity, android.R.layout.simple_spinner_item, labels.map(::getString)).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) } }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun text(value: String, size: Float = 14f) = TextView(this).apply { text = value; textSize = size }
    /**
     * The value is converted from dp to whole pixels: 24 dp at density 2.0 gives 48.
     */
    private fun px(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * The scope is cancelled first so any running read stops before the views go away.
     */
    override fun onDestroy() { worker.cancel(); super.onDestroy() }

    /**
     * Needs a non-empty list, because min, range and the time bounds are computed once at
     * construction.
     */
    private class SeriesView(context: Context, private val points: List<GraphPoint>) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xff64dfcc.toInt(); strokeWidth = resources.displayMetrics.density * 2f; style = Paint.Style.STROKE }
        private val min = points.minOf { it.value }
        private val range = points.maxOf { it.value } - min
        private val start = points.first().timeSecs
        /**
         * Forcing at least one second avoids dividing by zero for a single point or identical
         * timestamps.
         */
        private val duration = (points.last().timeSecs - start).coerceAtLeast(1)
        override fun onDraw(canvas: Canvas) {
            val path = Path(); points.forEachIndexed { index, point ->
                val x = ((point.timeSecs - start).toDouble() / duration * width).toFloat()
                // The minimum value maps to 90% of the height and the maximum to 10%, leaving a
                // margin, and a flat series is drawn mid-height. For example, with min 10, range
                // 20, value 20 and height 100, y is 100 × (0.9 − 0.4) = 50. x scales the same way:
                // a point 1800 s into 3600 s on width 200 lands at 100.
                val y = if (range == 0.0) height / 2f else (height * (0.9 - 0.8 * (point.value - min) / range)).toFloat()
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, paint)
        }
    }
}

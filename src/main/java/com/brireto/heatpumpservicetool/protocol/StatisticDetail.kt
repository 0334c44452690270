/*
 * Holds one parsed statistic answer with its dated rows, column names and today map; a non-null
 * note makes available false.
 */
package com.brireto.heatpumpservicetool.protocol

class StatisticDetail(
    val name: String,
    val periodKey: String,
    val rows: List<StatisticRow>,
    val columns: List<String>,
    val typeDict: Map<String, String>,
    val today: Map<String, Double?>,
    val note: String?,
    val noteType: String?,
) {
    // A note reports the data as missing.
    val available: Boolean get() = note == null
}

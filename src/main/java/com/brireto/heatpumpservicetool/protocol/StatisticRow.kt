/*
 * One dated statistic row: its index and values keyed by name.
 */
package com.brireto.heatpumpservicetool.protocol

class StatisticRow(val date: String, val idx: Int, val values: Map<String, Double?>)

/*
 * Pairs each period with a key and the wire type number sent in requests.
 */
package com.brireto.heatpumpservicetool.protocol

enum class StatisticPeriod(val key: String, val wireType: Int) {
    DAILY("daily", 0),
    WEEKLY("weekly", 3),
    MONTHLY("monthly", 0),
    YEARLY("yearly", 0),
}

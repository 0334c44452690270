/*
 * Fetches graph and statistic data from the controller over one WebSocket that is opened lazily.
 * Every call runs in request, which holds the mutex across a whole exchange so callers never read
 * each other's frames. Then transact opens the socket if needed, sends the payload and reads
 * frames until an object carries the awaited key. An IOException drops the socket and repeats the
 * exchange once.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Client for the controller's web service API, reached over a PIN-authenticated
 * WebSocket (`/?auth_code=`).
 *
 * Requests are serialised on one socket; each request reads frames until one carries
 * its own answer key, bounded by [MAX_FRAMES_PER_REQUEST]. A failed connection is
 * retried once on a fresh one.
 */
class NavigatorWebService(
    private val host: String,
    private val pin: String,
    private val port: Int = NAVIGATOR_WEBSOCKET_PORT,
    private val timeoutMs: Int = 20_000,
) : AutoCloseable {
    // Keeps request/answer pairs in order on the single socket.
    private val mutex = Mutex()
    /**
     * Null until ensureOpen succeeds and again after closeQuietly, so the next request reconnects
     * until close is called. It and closed are only touched under this object's lock.
     */
    private var ws: WebSocketClient? = null
    private var closed = false

    suspend fun graphCatalog(): GraphCatalog = request(
        KEY_TRAVERSE,
        ::graphTraverseRequest,
        ::parseGraphCatalog,
    )

    suspend fun graphDetail(
        graphId: Int,
        fromSecs: Long,
        stepSecs: Int = 0,
    ): GraphDetail = request(
        KEY_DETAIL,
        { graphDetailRequest(graphId, fromSecs, stepSecs) },
        ::parseGraphDetail,
    )

    suspend fun statisticDetail(statisticType: Int, periodType: Int): StatisticDetail = request(
        answerKey = KEY_STATISTIC,
        payload = { statisticDetailRequest(statisticType, periodType) },
        parse = { parseStatisticDetail(it) },
    )

    /**
     * Unlike the Int overload, this passes the period to the parser as well as sending its
     * wireType.
     */
    suspend fun statisticDetail(statisticType: Int, period: StatisticPeriod): StatisticDetail = request(
        answerKey = KEY_STATISTIC,
        payload = { statisticDetailRequest(statisticType, period.wireType) },
        parse = { parseStatisticDetail(it, period) },
    )

    @Synchronized override fun close() { closed = true; closeQuietly() }

    private suspend fun <T> request(
        answerKey: String,
        payload: () -> String,
        parse: (MiniJson) -> T,
    ): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                transact(answerKey, payload(), parse)
            } catch (_: IOException) {
                // The connection failed; retry once on a fresh one.
                closeQuietly()
                // The payload is built again for the retry; an IOException here reaches the
                // caller, and parse errors never trigger a retry at all.
                transact(answerKey, payload(), parse)
            }
        }
    }

    private fun <T> transact(
        answerKey: String,
        payload: String,
        parse: (MiniJson) -> T,
    ): T {
        val client = ensureOpen()
        client.sendText(payload)
        repeat(MAX_FRAMES_PER_REQUEST) {
            val text = client.receiveText()
                ?: throw IOException("controller closed the WebSocket before the $answerKey answer")
            // Unparseable frames, non-object frames and objects without the key each use up one of
            // the 64 reads; after 64 such frames the loop ends and the IOException below is
            // thrown.
            val answer = runCatching { MiniJson.parse(text) }.getOrNull() ?: return@repeat
            if (answer !is MiniJson.Obj) return@repeat
            val value = answer.get(answerKey) ?: return@repeat
            // Returns from transact itself, since repeat is inline; parse receives only the value
            // stored under the key.
            return parse(value)
        }
        throw IOException("no $answerKey answer after $MAX_FRAMES_PER_REQUEST frames")
    }

    @Synchronized private fun ensureOpen(): WebSocketClient {
        // A request that close cuts off fails here instead of opening a socket nothing releases.
        if (closed) throw IOException("NavigatorWebService is closed")
        ws?.let { return it }
        val client = WebSocketClient(
            host,
            port,
            path = "/?auth_code=${URLEncoder.encode(pin, "UTF-8")}",
            connectTimeoutMs = timeoutMs,
        )
        client.open()
        // Stored only after open returns, so a failed open leaves ws null.
        ws = client
        return client
    }

    @Synchronized private fun closeQuietly() {
        // Close errors are ignored, and ws is cleared even when close throws.
        runCatching { ws?.close() }
        ws = null
    }

    private companion object {
        const val KEY_TRAVERSE = "graphTraverse"
        const val KEY_DETAIL = "graphDetail"
        const val KEY_STATISTIC = "statisticDetail"

        // Frames that do not carry the awaited answer are skipped, up to this many.
        const val MAX_FRAMES_PER_REQUEST = 64
    }
}

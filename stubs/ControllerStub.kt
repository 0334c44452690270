/*
 * Stand-in for the heat pump's controller, a device that cannot be had here. It serves the
 * controller's web service API over a WebSocket on this machine (Java-WebSocket's server) and
 * accepts the connection only at /?auth_code=<its PIN>. Each request frame gets one JSON object
 * under the key that NavigatorWebService awaits, built from a data file such as
 * stubs/controller-data.json: the graph catalog, a graph's channels with the points within
 * fromSecs of its newest point, or a statistic's tables for the requested period type (3 weekly,
 * otherwise daily, monthly and yearly). An unknown graph or statistic gets a note instead.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ControllerStubKt -Dexec.args="PIN DATA_FILE [PORT]"
 */
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

class ControllerStub(port: Int, private val pin: String, dataFile: File) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    fun startAndWait(): ControllerStub = apply {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "controller stand-in did not start" }
    }

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        if (request.resourceDescriptor != "/?auth_code=" + URLEncoder.encode(pin, "UTF-8")) {
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong PIN")
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val request = JsonParser.parseString(message).asJsonObject
        val args = request.getAsJsonObject("data") ?: JsonObject()
        val (key, answer) = when (request["controller"].asString + "/" + request["command"].asString) {
            "graph/traverse" -> "graphTraverse" to data["graphTraverse"]
            "graph/detail" -> "graphDetail" to graphDetail(args["id"].asString, args["fromSecs"].asLong)
            "statistic/detail" -> "statisticDetail" to statistic(args["statisticType"].asString, args["periodType"].asInt)
            else -> "error" to note("unknown request")
        }
        conn.send(JsonObject().apply { add(key, answer) }.toString())
    }

    private fun graphDetail(id: String, fromSecs: Long): JsonElement {
        val graph = data.getAsJsonObject("graphs")[id]?.asJsonObject ?: return note("unknown graph $id")
        val catalog = data.getAsJsonObject("graphTraverse").getAsJsonArray("group")
            .flatMap { it.asJsonObject.getAsJsonArray("channels") }.associateBy { it.asJsonObject["id"].asInt }
        val channels = graph.getAsJsonArray("channels").map { it.asJsonObject }
        val newest = channels.flatMap { it.getAsJsonObject("data").keySet() }.maxOf { it.toLong() }
        val answer = graph.deepCopy()
        answer.add("navigation", JsonObject().apply { addProperty("from", newest - fromSecs); addProperty("step", 0); addProperty("to", newest) })
        answer.getAsJsonArray("channels").map { it.asJsonObject }.forEach { channel ->
            catalog[channel["id"].asInt]?.let { channel.add("info", it) }
            val window = JsonObject()
            channel.getAsJsonObject("data").entrySet().filter { it.key.toLong() >= newest - fromSecs }.forEach { window.add(it.key, it.value) }
            channel.add("data", window)
        }
        return answer
    }

    private fun statistic(type: String, periodType: Int): JsonElement {
        val statistic = data.getAsJsonObject("statistics")[type]?.asJsonObject ?: return note("no statistic $type")
        val tables = if (periodType == 3) listOf("weekly") else listOf("daily", "monthly", "yearly")
        val answer = JsonObject()
        for (key in tables + listOf("typeDict", "today")) statistic[key]?.let { answer.add(key, it) }
        return JsonObject().apply { add("name", statistic["name"]); add("data", answer) }
    }

    private fun note(text: String) = JsonObject().apply {
        add("note", JsonObject().apply { addProperty("text", text); addProperty("type", "error") })
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, exception: Exception) {
        if (conn == null) exception.printStackTrace()
    }

    override fun onStart() = started.countDown()
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: PIN DATA_FILE [PORT]" }
    val port = args.getOrNull(2)?.toInt() ?: 61220
    ControllerStub(port, args[0], File(args[1])).startAndWait()
    println("controller stand-in on localhost:$port, PIN ${args[0]}")
}

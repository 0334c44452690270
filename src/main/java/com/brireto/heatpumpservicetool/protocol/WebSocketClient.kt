/*
 * A blocking text WebSocket client for NavigatorWebService; Java-WebSocket does the protocol work.
 * open connects within connectTimeoutMs, and receiveText waits as long for the next text frame.
 * Either wait running out, or a send on a dropped link, is an IOException.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.IOException
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient as JavaWebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake

class WebSocketClient(host: String, port: Int, path: String, private val connectTimeoutMs: Int) {
    // Text frames in arrival order, then CLOSED once the peer has closed.
    private val frames = LinkedBlockingQueue<Any>()
    private val socket = object : JavaWebSocketClient(URI("ws://$host:$port$path"), Draft_6455(), null, connectTimeoutMs) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) = frames.put(message)
        override fun onClose(code: Int, reason: String?, remote: Boolean) = frames.put(CLOSED)
        override fun onError(exception: Exception?) {}
    }

    fun open() {
        if (!socket.connectBlocking(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
            socket.close()
            throw IOException("WebSocket ${socket.uri} did not open")
        }
    }

    fun sendText(text: String) {
        try {
            socket.send(text)
        } catch (exception: WebsocketNotConnectedException) {
            throw IOException("WebSocket ${socket.uri} is closed", exception)
        }
    }

    /** The next text frame, or null once the peer has closed. */
    fun receiveText(): String? {
        val frame = frames.poll(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            ?: throw IOException("no frame within $connectTimeoutMs ms")
        if (frame === CLOSED) {
            frames.put(CLOSED)
            return null
        }
        return frame as String
    }

    fun close() = socket.close()

    private companion object {
        val CLOSED = Any()
    }
}

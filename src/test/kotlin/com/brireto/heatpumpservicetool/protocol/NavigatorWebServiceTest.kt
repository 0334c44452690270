/*
 * Drives NavigatorWebService over real WebSockets, first against ControllerStub with its data
 * file, then against TestServer. TestServer's scripted answers check that frames lacking the
 * awaited key are skipped, and that an I/O failure is retried just once on a new connection.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.ControllerStub

class NavigatorWebServiceTest {
    @Test
    fun graphCatalogAndStatisticFromTheController() = runBlocking {
        // Port 0 lets the stub pick a free port, which is read back through controller.port.
        val controller = ControllerStub(0, "1234", File("stubs/controller-data.json")).startAndWait()
        try {
            NavigatorWebService("localhost", "1234", controller.port).use { service ->
                val channels = service.graphCatalog().groups.single().channels
                assertEquals(listOf(1, 2, 3), channels.map { it.id })
                assertEquals("°C", channels[0].shortcut)
                // statisticDetail(6, 0) yields the daily period. Its rows keep the stub's order
                // rather than being sorted by date, and today holds the current values.
                val heat = service.statisticDetail(6, 0)
                assertEquals("daily", heat.periodKey)
                assertEquals(listOf("2024-01-01", "2024-01-02", "2023-12-31"), heat.rows.map { it.date })
                assertEquals(3.5, heat.today["heating"]!!, 0.0)
                assertEquals("weekly", service.statisticDetail(6, 3).periodKey)
                assertFalse(service.statisticDetail(5, 0).available)
            }
        } finally {
            controller.stop()
        }
    }

    @Test
    fun framesWithoutTheAwaitedKeyAreSkipped() = runBlocking {
        // Each request is answered with four frames. Only the last is valid JSON with the
        // graphTraverse key, so the service has to read past the other three.
        val server = TestServer { conn, _ ->
            listOf("not json", "[1]", """{"graphDetail":{}}""", """{"graphTraverse":{"group":[{"name":"G"}]}}""").forEach(conn::send)
        }
        try {
            assertEquals("G", NavigatorWebService("127.0.0.1", "1", server.port).use { it.graphCatalog() }.groups.single().name)
        } finally {
            server.stop()
        }
    }

    @Test
    fun anIoFailureIsRetriedOnceOnAFreshConnection() = runBlocking {
        // With one dropped connection the retry succeeds; with two, the call fails. In both cases
        // exactly two connections are made, so there is no third try.
        for (drops in 1..2) {
            val server = TestServer { conn, connection ->
                if (connection <= drops) conn.close() else conn.send("""{"graphTraverse":{}}""")
            }
            try {
                NavigatorWebService("127.0.0.1", "1", server.port, timeoutMs = 5_000).use { service ->
                    if (drops == 1) {
                        // A graphTraverse answer without a group gives an empty catalog.
                        assertEquals(0, service.graphCatalog().groups.size)
                    } else {
                        assertThrows(IOException::class.java) { runBlocking { service.graphCatalog() } }
                    }
                }
                assertEquals(2, server.connections.get())
            } finally {
                server.stop()
            }
        }
    }

    /** Answers each frame through [answer], with the number of the connection it came on. */
    private class TestServer(private val answer: (WebSocket, Int) -> Unit) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val connections = AtomicInteger()
        private val started = CountDownLatch(1)

        /**
         * start runs the server on its own thread; waiting for onStart means the port is bound
         * before a client connects.
         */
        init {
            start()
            started.await()
        }

        /**
         * Each connection is numbered in the order it opens and the number is stored on it, so
         * answer can act per connection.
         */
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(connections.incrementAndGet())
        override fun onMessage(conn: WebSocket, message: String) = answer(conn, conn.getAttachment<Int>())
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, exception: Exception) {}
        override fun onStart() = started.countDown()
    }
}

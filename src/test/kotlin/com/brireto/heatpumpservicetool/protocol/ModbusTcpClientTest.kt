/*
 * Runs ModbusTcpClient against ModbusDeviceStub and against FakeDevice, a raw socket peer whose
 * replies each test scripts. The tests cover reads of both register kinds, writes, device
 * exception replies, reconnecting after the link drops or after close, and the errors for a reply
 * with the wrong transaction id or byte count. FakeDevice counts connections and requests, so a
 * test can tell whether a failed call was retried.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.ModbusDeviceStub

class ModbusTcpClientTest {
    /**
     * Binds a free port only to learn its number, then closes it again so each stub can listen
     * there.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Test
    fun readsInputAndHoldingRegisters() = runBlocking {
        ModbusDeviceStub(port, intArrayOf(300, 301, 65535)).use {
            ModbusTcpClient("127.0.0.1", port).use { client ->
                assertArrayEquals(intArrayOf(301, 65535), client.readRegisters(holding = false, start = 1, count = 2))
                // The stub's holding registers start at zero, so four reads give four zeros, while
                // the input registers hold the given values and 65535 comes back unsigned.
                assertArrayEquals(IntArray(4), client.readRegisters(holding = true, start = 0, count = 4))
            }
        }
    }

    @Test
    fun writesChangeTheHoldingRegisters() = runBlocking {
        ModbusDeviceStub(port, intArrayOf()).use {
            ModbusTcpClient("localhost", port).use { client ->
                client.writeSingleRegister(1, 4711)
                client.writeMultipleRegisters(2, intArrayOf(7, 65535, 9))
                // Register 1 holds 4711 and registers 2 to 4 hold the three written values; the
                // untouched registers 0 and 5 stay zero.
                assertArrayEquals(intArrayOf(0, 4711, 7, 65535, 9, 0), client.readRegisters(holding = true, start = 0, count = 6))
            }
        }
    }

    @Test
    fun aRequestOutsideTheRegistersIsADeviceException() = runBlocking {
        // Start 1 with count 4 needs addresses 1 to 4, past both the four holding registers and
        // the two input registers, so the stub answers exception code 2 for each kind.
        ModbusDeviceStub(port, intArrayOf(1, 2), holdingCount = 4).use {
            ModbusTcpClient("127.0.0.1", port).use { client ->
                for (holding in listOf(true, false)) {
                    val error = assertThrows(ModbusException::class.java) { runBlocking { client.readRegisters(holding, start = 1, count = 4) } }
                    assertEquals(2, error.code)
                }
                // After a device exception the client is still usable for the next request.
                assertArrayEquals(intArrayOf(2), client.readRegisters(holding = false, start = 1, count = 1))
            }
        }
    }

    @Test
    fun reconnectsAfterTheDeviceDroppedTheLinkAndCloseDropsIt() = runBlocking {
        ModbusDeviceStub(port, intArrayOf(5, 6), maxIdleSeconds = 1).use {
            ModbusTcpClient("127.0.0.1", port).use { client ->
                assertArrayEquals(intArrayOf(5), client.readRegisters(holding = false, start = 0, count = 1))
                // Waits past the stub's one-second idle limit, so the link is gone and the next
                // read has to reconnect.
                Thread.sleep(2_500)
                assertArrayEquals(intArrayOf(6), client.readRegisters(holding = false, start = 1, count = 1))
            }
        }
        // An echo is a valid reply to a write of a single register, since the Modbus answer
        // repeats the request.
        FakeDevice { request -> request }.use { device ->
            ModbusTcpClient("127.0.0.1", device.port).use { client ->
                client.writeSingleRegister(1, 2)
                client.close()
                client.writeSingleRegister(1, 3)
            }
            // close dropped the first link, so the second write opened a new one: two connections,
            // with one request on each.
            assertEquals(2, device.connections.get())
            assertEquals(2, device.requests.get())
        }
    }

    @Test
    fun wrongRepliesEndInTheirErrors() = runBlocking {
        // Every reply carries the request's transaction id plus one. The asserted message and the
        // two connections show that the failed call was tried again on a fresh link: the retry
        // sent id 2 and got 3 back.
        FakeDevice { request -> reply(transactionId(request) + 1, 0x03, 2, 0, 1) }.use { device ->
            ModbusTcpClient("127.0.0.1", device.port).use { client ->
                val error = assertThrows(IOException::class.java) { runBlocking { client.readRegisters(true, 0, 1) } }
                assertEquals("transaction id mismatch: 3 != 2", error.message)
            }
            assertEquals(2, device.connections.get())
        }
        FakeDevice { request -> reply(transactionId(request), 0x04, 3, 0, 1, 2) }.use { device ->
            ModbusTcpClient("127.0.0.1", device.port).use { client ->
                val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { client.readRegisters(false, 0, 1) } }
                assertEquals("bad byte count 3 for FC 4", error.message)
            }
            // A reply with a bad byte count (3 bytes for one register) is not retried: the device
            // saw a single request.
            assertEquals(1, device.requests.get())
        }
    }

    /**
     * The transaction id is the first two bytes of the MBAP header, high byte first.
     */
    private fun transactionId(frame: ByteArray) = (frame[0].toInt() and 0xFF) shl 8 or (frame[1].toInt() and 0xFF)

    /**
     * Builds an MBAP header: the transaction id, protocol id 0, a length that counts unit id 1
     * plus the PDU bytes, then the PDU itself.
     */
    private fun reply(transactionId: Int, vararg pdu: Int) =
        byteArrayOf((transactionId shr 8).toByte(), transactionId.toByte(), 0, 0, 0, (pdu.size + 1).toByte(), 1) +
            ByteArray(pdu.size) { pdu[it].toByte() }

    /** A raw Modbus-TCP peer that answers each request frame with [answer], counting both. */
    private class FakeDevice(private val answer: (ByteArray) -> ByteArray) : AutoCloseable {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port = server.localPort
        val connections = AtomicInteger()
        val requests = AtomicInteger()

        init {
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once close shuts the server socket, and that ends this loop.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    connections.incrementAndGet()
                    thread(isDaemon = true) { serve(socket) }
                }
            }
        }

        private fun serve(socket: Socket) = socket.use {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val frame = ByteArray(6)
                if (runCatching { input.readFully(frame) }.isFailure) return
                // Byte 5 is the low byte of the header length, which covers the unit id and the
                // PDU; the high byte is taken as zero.
                val body = ByteArray(frame[5].toInt() and 0xFF).also(input::readFully)
                requests.incrementAndGet()
                // answer receives the whole frame, header included, and its result is written back
                // unchanged.
                socket.getOutputStream().write(answer(frame + body))
            }
        }

        override fun close() = server.close()
    }
}

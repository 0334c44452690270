/*
 * Implements a Modbus-TCP master over one cached TCP socket. The public read and write methods
 * encode their request fields with frame and hand them to transact. transact prepends the function
 * code, holds the mutex and runs transactOnce on the IO dispatcher. transactOnce wraps the PDU in
 * an MBAP header, sends it and checks the response header. It then either throws for an exception
 * reply or parses the body according to the function code. The socket and the transaction counter
 * are shared state, and transactions update them only while holding the mutex.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lean Modbus-TCP master (MBAP header, register read/write functions).
 *
 * Transactions are serialised through a mutex and run on the IO dispatcher.
 * After an I/O error the connection is dropped and the request is sent once
 * more on a fresh socket; device exceptions are passed on without a retry.
 */
class ModbusTcpClient(
    private val host: String,
    private val port: Int = 502,
    private val unitId: Int = 1,
    private val timeoutMs: Int = 10_000,
) : AutoCloseable {

    /**
     * Reused across transactions and reopened by ensureSocket when null or closed; disconnect
     * clears it.
     */
    private var socket: Socket? = null
    /**
     * Pre-incremented per request and masked to 16 bits, so 65535 is followed by 0.
     */
    private var nextTransactionId = 0
    private val mutex = Mutex()

    /** Read [count] registers starting at [start] (0x04 input / 0x03 holding). */
    suspend fun readRegisters(holding: Boolean, start: Int, count: Int): IntArray {
        val fc = if (holding) 0x03 else 0x04
        // Only the 16-bit big-endian start and count go here; transact adds the function code.
        return transact(fc, frame {
            writeShort(start)
            writeShort(count)
        })
    }

    /** Write a single holding register. Modbus function 0x06. */
    suspend fun writeSingleRegister(address: Int, value: Int) {
        transact<Unit>(0x06, frame {
            writeShort(address)
            writeShort(value)
        })
    }

    /** Write a block starting at [address] in one frame. Modbus function 0x10. */
    suspend fun writeMultipleRegisters(address: Int, values: IntArray) {
        transact<Unit>(0x10, frame {
            writeShort(address)
            writeShort(values.size)
            // The byte count is twice the register count, so 3 values give 6.
            writeByte(values.size shl 1)
            values.forEach { writeShort(it) }
        })
    }

    private suspend fun <R> transact(functionCode: Int, requestPdu: ByteArray): R =
        withContext(Dispatchers.IO) {
            val pdu = byteArrayOf(functionCode.toByte()) + requestPdu
            // The lock covers both attempts, so no other transaction can touch the socket or
            // counter between the failure and the retry.
            mutex.withLock {
                try {
                    transactOnce<R>(functionCode, pdu)      // first try socket (may be stale)
                } catch (exception: ModbusException) {
                    throw exception                         // device answered; no retry
                } catch (exception: IOException) {
                    // Clearing the socket makes ensureSocket open a new connection; an IOException
                    // from the second attempt propagates to the caller.
                    disconnect()
                    transactOnce<R>(functionCode, pdu)      // second attempt on a fresh socket
                }
            }
        }

    // Sends one request and parses the matching response.
    private fun <R> transactOnce(functionCode: Int, requestPdu: ByteArray): R {
        val s = ensureSocket()
        val out = DataOutputStream(s.getOutputStream())
        val input = DataInputStream(s.getInputStream())

        val transactionId = (++nextTransactionId) and 0xFFFF
        out.write(
            frame {
                writeShort(transactionId)
                writeShort(0)                    // protocol id
                // A 5-byte read PDU gives a length of 6.
                writeShort(requestPdu.size + 1)  // unit id + pdu
                writeByte(unitId)
                write(requestPdu)
            },
        )
        out.flush()

        val responseTransactionId = input.readUShort()
        input.readUShort()                           // protocol id
        input.readUShort()                           // length
        input.readUByte()                            // unit address
        // Raised as IOException so transact reconnects and resends instead of reading a stale
        // reply.
        if (responseTransactionId != transactionId) {
            throw IOException("transaction id mismatch: $responseTransactionId != $transactionId")
        }

        val responseFc = input.readUByte()
        // Exception replies set the high bit, so 0x03 comes back as 0x83.
        if (responseFc == functionCode or 0x80) {
            val errorCode = input.readUByte()
            throw ModbusException(
                errorCode,
                "device rejected FC $functionCode: $errorCode",
            )
        }
        // require throws IllegalArgumentException, not IOException, so a mismatch here is not
        // retried.
        require(responseFc == functionCode) { "unexpected function code $responseFc" }

        @Suppress("UNCHECKED_CAST")
        return when (functionCode) {
            0x03, 0x04 -> {
                val words = readByteCountWords(input, functionCode)
                // Each register is built big-endian from two bytes, so 0x01 then 0x2C gives 300.
                IntArray(words) { input.readUByte() shl 8 or input.readUByte() } as R
            }
            0x06 -> {
                // The echoes are read only to consume the reply; their values are not compared.
                input.readUShort()                   // echoed address
                input.readUShort()                   // echoed value
                Unit as R
            }
            0x10 -> {
                input.readUShort()                   // start echo
                input.readUShort()                   // words echo
                Unit as R
            }
            else -> error("unsupported function code $functionCode")
        }
    }

    private fun readByteCountWords(input: DataInputStream, functionCode: Int): Int {
        val bytes = input.readUByte()
        // The count must be even and from 2 to 246, so 10 bytes yield 5 registers.
        require(bytes % 2 == 0 && bytes in 2 until 247) { "bad byte count $bytes for FC $functionCode" }
        return bytes / 2
    }

    /**
     * read returns -1 at end of stream, and this turns it into an IOException so the retry path
     * applies.
     */
    private fun DataInputStream.readUByte(): Int =
        read().also { if (it < 0) throw IOException("connection closed by peer") }

    private fun DataInputStream.readUShort(): Int = readUByte() shl 8 or readUByte()

    private fun ensureSocket(): Socket {
        // An open, connected socket is reused as is.
        socket?.let { if (it.isConnected && !it.isClosed) return it }
        val s = Socket().apply {
            tcpNoDelay = true
            connect(InetSocketAddress(host, this@ModbusTcpClient.port), timeoutMs)
            // The timeout is applied to reads after connecting, and a read timeout surfaces as an
            // IOException.
            soTimeout = timeoutMs
        }
        socket = s
        return s
    }

    fun disconnect() {
        // Errors from close are ignored so the reference is always cleared.
        runCatching { socket?.close() }
        socket = null
    }

    override fun close() = disconnect()
}

// Builds a byte array by writing through a DataOutputStream.
private fun frame(block: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use(block) }.toByteArray()

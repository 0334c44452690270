/*
 * Stand-in for a Modbus-TCP device, which cannot be had here. j2mod's TCP slave does the protocol
 * work on this machine as unit 1, with a block of holding registers (0 at start) and a block of
 * input registers whose values are given at start. A request outside the blocks gets the device's
 * exception reply 2 (illegal data address); with maxIdleSeconds above 0, the device drops a
 * connection that has been idle that long.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ModbusDeviceStubKt -Dexec.args="PORT INPUT_VALUE..."
 */
package stubs

import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage
import com.ghgande.j2mod.modbus.procimg.SimpleRegister
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory
import java.net.InetAddress

class ModbusDeviceStub(port: Int, inputValues: IntArray, holdingCount: Int = 16, maxIdleSeconds: Int = 0) : AutoCloseable {
    private val slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 4, false, maxIdleSeconds)

    init {
        val image = SimpleProcessImage(UNIT)
        repeat(holdingCount) { image.addRegister(SimpleRegister(0)) }
        inputValues.forEach { image.addInputRegister(SimpleInputRegister(it)) }
        slave.addProcessImage(UNIT, image)
        slave.open()
    }

    override fun close() = ModbusSlaveFactory.close(slave)

    private companion object {
        const val UNIT = 1
    }
}

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: PORT INPUT_VALUE..." }
    ModbusDeviceStub(args[0].toInt(), args.drop(1).map(String::toInt).toIntArray())
    println("Modbus-TCP device stand-in on localhost:${args[0]}, unit 1")
}

/*
 * The protocol library as a caller uses it: decodes log day files and prints the last day as CSV,
 * reads and writes registers on the Modbus-TCP device stand-in, and lists the controller stand-in's
 * graph channels. Run it as the README shows, with both stand-ins started.
 */
package example

import com.brireto.heatpumpservicetool.protocol.ModbusTcpClient
import com.brireto.heatpumpservicetool.protocol.NavigatorWebService
import com.brireto.heatpumpservicetool.protocol.RawLog
import java.io.File
import kotlinx.coroutines.runBlocking

/** Arguments: a folder of day files, the Modbus device's port, the controller's PIN. */
fun main(args: Array<String>) = runBlocking {
    val files = File(args[0]).listFiles()!!.associate { it.name to it.readBytes() }
    val names = RawLog.parseChannelNames("""[{"id":1,"alias":"Flow"},{"id":2,"alias":"Compressor"}]""")
    print(RawLog.toCsv(RawLog.decodeDays(files).last(), names))

    ModbusTcpClient("localhost", args[1].toInt()).use { device ->
        println("input registers: " + device.readRegisters(holding = false, start = 0, count = 3).toList())
        device.writeMultipleRegisters(0, intArrayOf(215, 450))
        println("holding registers: " + device.readRegisters(holding = true, start = 0, count = 2).toList())
    }

    NavigatorWebService("localhost", args[2]).use { controller ->
        for (group in controller.graphCatalog().groups) {
            println("${group.name}: " + group.channels.joinToString { "${it.id} ${it.name} [${it.shortcut}]" })
        }
    }
}

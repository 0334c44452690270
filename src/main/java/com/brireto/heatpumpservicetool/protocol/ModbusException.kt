/*
 * A Modbus device's exception reply: the device answered, so ModbusTcpClient passes it on without
 * a retry. code is the device's exception code, for example 2 for an illegal data address.
 */
package com.brireto.heatpumpservicetool.protocol

import java.io.IOException

class ModbusException(val code: Int, message: String) : IOException(message)

// Host stand-in: the toolchain a user names comes from the JVM system property named after its key.
package fleet.toolchain.common.api

import fleet.api.FileAddress
import fleet.api.ProtocolPath

class ToolchainKey(val name: String)

class Toolchain(val fileAddress: FileAddress)

/** The toolchain a user named for [key], on the host of [fileAddress]; null where none is named. */
fun get(key: ToolchainKey, fileAddress: FileAddress): Toolchain? =
  System.getProperty(key.name)?.let { Toolchain(FileAddress(fileAddress.hostId, ProtocolPath.of(it))) }

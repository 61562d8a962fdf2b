// Host stand-in: finds Node.js on a host.
package fleet.plugins.javascript.common.node

import fleet.api.ProtocolPath
import fleet.common.topology.Host
import java.io.File

/** [interpreter] where one is given, else `node` on the PATH of this machine, the only host. */
fun findNodeExecutable(host: Host, interpreter: ProtocolPath?): ProtocolPath? =
  interpreter ?: System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .map { File(it, "node") }.firstOrNull { it.canExecute() }?.let { ProtocolPath.of(it.path) }

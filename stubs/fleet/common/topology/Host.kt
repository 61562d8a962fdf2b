// Host stand-in: this machine is the only host.
package fleet.common.topology

import fleet.api.ExecApi

class Host(val id: String) {
  val exec = ExecApi()

  companion object {
    val local = Host("local")

    fun lookup(hostId: String): Host? = local.takeIf { it.id == hostId }
  }
}

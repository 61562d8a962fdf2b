// Host stand-in: a logger that prints warnings to stderr and drops trace and debug messages.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  fun trace(message: () -> Any?) {}

  fun debug(message: () -> Any?) {}

  fun warn(message: () -> Any?) = System.err.println("WARN $name: ${message()}")
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger(owner.java.name)
}

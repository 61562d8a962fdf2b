// Host stand-in: paths and files of a host, and the processes of this machine.
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow
import java.io.ByteArrayOutputStream
import java.io.File

/** An absolute path by its components. */
data class ProtocolPath(val components: List<String>) {
  /** The path as the OS writes it. */
  fun joinToString(): String = components.joinToString("/", prefix = "/")

  companion object {
    fun of(path: String) = ProtocolPath(File(path).absolutePath.split('/').filter { it.isNotEmpty() })
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

fun FileAddress.child(vararg names: String) = FileAddress(hostId, ProtocolPath(path.components + names))

/** Starts processes on this machine. */
class ExecApi {
  fun start(command: List<String>, workingDirectory: ProtocolPath?): Process =
    ProcessBuilder(command).directory(workingDirectory?.let { File(it.joinToString()) }).start()
}

@JvmInline
value class ExitStatus(val code: Int)

fun ExitStatus.isSuccess() = code == 0

suspend fun Flow<Blob>.readAllBytes(): ByteArray =
  ByteArrayOutputStream().also { out -> collect { out.write(it.bytes) } }.toByteArray()

// Host stand-in: real processes of this machine, with their streams as channels of Blob.
@file:OptIn(ExperimentalCoroutinesApi::class)

package fleet.api.exec

import fleet.api.ExecApi
import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.api.readAllBytes
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import java.io.InputStream

class ProcessSpec(var args: List<String>, var workingDirectory: ProtocolPath? = null)

fun process(exec: ExecApi, executable: String, args: Array<out String>, configure: ProcessSpec.() -> Unit): Process {
  val spec = ProcessSpec(args.toList()).apply(configure)
  return Process(exec.start(listOf(executable) + spec.args, spec.workingDirectory))
}

/** A running process. Its streams are pumped from the start, so no full pipe stalls it; [close] ends it. */
class Process(private val process: java.lang.Process) : AutoCloseable {
  private val scope = CoroutineScope(Dispatchers.IO)

  val stdin: SendChannel<Blob> = Channel<Blob>(Channel.UNLIMITED).also { channel ->
    // A process may end without reading its input.
    scope.launch { runCatching { process.outputStream.use { out -> for (blob in channel) out.write(blob.bytes) } } }
  }
  val stdout: ReceiveChannel<Blob> = pump(process.inputStream)
  val stderr: ReceiveChannel<Blob> = pump(process.errorStream)

  private fun pump(stream: InputStream) = scope.produce(capacity = Channel.UNLIMITED) {
    val buffer = ByteArray(8192)
    stream.use {
      while (true) {
        val count = it.read(buffer)
        if (count < 0) break
        send(Blob(buffer.copyOf(count)))
      }
    }
  }

  suspend fun exitCode(): Int = process.onExit().await().exitValue()

  override fun close() {
    scope.cancel()
    process.destroy()
  }
}

class ProcessOutput(val exitStatus: ExitStatus, private val stdout: ByteArray, private val stderr: ByteArray) {
  fun stdoutString() = stdout.decodeToString()

  fun stderrString() = stderr.decodeToString()
}

/** Runs [command] with no input, to its end. */
suspend fun ExecApi.processOutput(vararg command: String): ProcessOutput =
  process(this, command.first(), command.copyOfRange(1, command.size)) {}.use { process ->
    process.stdin.close()
    ProcessOutput(ExitStatus(process.exitCode()), process.stdout.consumeAsFlow().readAllBytes(), process.stderr.consumeAsFlow().readAllBytes())
  }

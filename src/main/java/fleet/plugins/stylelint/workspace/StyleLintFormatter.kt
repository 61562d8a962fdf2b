/*
 * Formats a stylesheet document by running stylelint under Node.js with `--fix`, feeding the text
 * on stdin and turning the fixed stdout into an edit operation. `formatDocument` reads the mode
 * setting and rejects Disabled or ineligible files. Otherwise it picks the project-local binary
 * (Auto) or the toolchain-configured one (Enabled), checks that the file exists and finds Node.js
 * on the same host. `formatDocumentWithStyleLint` captures the text and its timestamp together and
 * spawns the process. `interactWithStyleLint` writes the input, closes stdin, drains both output
 * streams and diffs the result against the text that was sent.
 */
package fleet.plugins.stylelint.workspace

import andel.operation.Operation
import andel.text.charSequence
import fleet.api.FileAddress
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.api.readAllBytes
import fleet.api.workspace.document.VersionedOperation
import fleet.common.code.formatter.ExternalReformatToolMode
import fleet.common.code.formatter.Formatter
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.common.settings.querySettings
import fleet.common.topology.Host
import fleet.kernel.withEntities
import fleet.plugins.javascript.common.node.findNodeExecutable
import fleet.plugins.stylelint.common.styleLint
import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.plugins.webFormatterUtils.workspace.conformsToGlob
import fleet.plugins.webFormatterUtils.workspace.createOperation
import fleet.plugins.webFormatterUtils.workspace.dummyFileName
import fleet.plugins.webFormatterUtils.workspace.localFormatterBinaryPathForDocument
import fleet.plugins.webFormatterUtils.workspace.verifyFileExistsOrNull
import fleet.plugins.webFormatterUtils.workspace.workingDirForDocument
import fleet.protocol.code.formatter.FormattingResult
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.get
import fleet.util.encodeToByteArrayUtf8
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlin.time.TimeSource

internal val stylelintLogger: KLogger = KLoggers.logger(StyleLintFormatter::class)

/**
 * The roots flow is read for its current value on every local lookup, so changes to it affect the
 * next format or eligibility check.
 */
class StyleLintFormatter(
  val knownRootsAndStyleLints: StateFlow<ProjectRootsAndFormatters>,
) : Formatter {

  // Every failure short of running the process returns CouldNotBeInvoked rather than throwing;
  // failures while talking to the process propagate as exceptions.
  override suspend fun formatDocument(document: DocumentEntity): FormattingResult {
    val formatMode = querySettings(styleLint.modeSettingsKey, document.locationFileAddress, document.mediaType)
    val explicitlyDisabled = when(formatMode) {
      ExternalReformatToolMode.Disabled -> true
      else -> false
    }
    if (explicitlyDisabled) {
      return FormattingResult.CouldNotBeInvoked("Stylelint is explicitly disabled for this file")
    }
    val mayFormat = fileEligible(document)
    if (!mayFormat) {
      return FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find stylelint instance for that project root")
    }

    // Disabled has already returned above, so only Auto and Enabled can reach this point.
    val preliminaryBinaryPath = when (formatMode) {
      ExternalReformatToolMode.Auto -> localStyleLintForDocument(document)
      ExternalReformatToolMode.Enabled -> globalStyleLintForDocument(document)
      else -> throw IllegalArgumentException("Unreachable branch")
    }

    val verifiedStyleLint = verifyFileExistsOrNull(preliminaryBinaryPath)
    if (verifiedStyleLint == null) {
      stylelintLogger.warn { "could not find stylelint by path $preliminaryBinaryPath with mode $formatMode" }
      return FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find stylelint instance for that project root")
    }
    // The `!!` throws if no host is registered for the binary's host id.
    val host = Host.lookup(verifiedStyleLint.hostId)!!

    // nodeJs has to be found on the same host as stylelint
    val nodeJsBinary =
      findNodeExecutable(host, null)?.let { nodeJsExecutable -> FileAddress(verifiedStyleLint.hostId, nodeJsExecutable) }

    if (nodeJsBinary != null) {
      val workingDir = workingDirForDocument(document)
      return formatDocumentWithStyleLint(document, nodeJsBinary, verifiedStyleLint, workingDir)
    } else {
      stylelintLogger.warn { "could not find nodeJs executable on host ${verifiedStyleLint.hostId}" }
      return FormattingResult.CouldNotBeInvoked("File is not eligible, or could not find stylelint instance for that project root")
    }
  }

  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean = fileEligible(document)

  override fun requiresSmartMode(document: DocumentEntity): Boolean = false

  // Both active modes require the glob setting to match. Auto also needs a local stylelint under a
  // known root, and Enabled needs a toolchain entry whose path has at least one component, so an
  // empty configured path counts as unset.
  private fun fileEligible(document: DocumentEntity) =
    when (querySettings(styleLint.modeSettingsKey, document.locationFileAddress, document.mediaType)) {
      ExternalReformatToolMode.Auto -> conformsToGlobSettings(document) && localStyleLintPresentForDocument(document)
      ExternalReformatToolMode.Enabled -> conformsToGlobSettings(document) && specificStyleLintIsNotDefault(document)
      ExternalReformatToolMode.Disabled -> false
    }

  private fun conformsToGlobSettings(document: DocumentEntity) =
    conformsToGlob(document, querySettings(styleLint.globSettingsKey, document.locationFileAddress, document.mediaType))

  private fun localStyleLintPresentForDocument(document: DocumentEntity) =
    localStyleLintForDocument(document) != null

  private fun specificStyleLintIsNotDefault(document: DocumentEntity) =
    globalStyleLintForDocument(document)?.let {
      it.path.components.isNotEmpty()
    } == true

  private suspend fun formatDocumentWithStyleLint(
    document: DocumentEntity,
    nodeJsBinary: FileAddress,
    styleLintBinary: FileAddress,
    workingDir: FileAddress?,
  ): FormattingResult = withEntities(document) {
    // The text and timestamp are read inside `withEntities` so the returned operation is based on
    // exactly the version whose text was sent.
    val host = Host.lookup(styleLintBinary.hostId)!!
    val documentContents = document.text.view().charSequence().toString()
    val sentDocumentTimestamp = document.timestamp

    val creationTime = TimeSource.Monotonic.markNow()

    // Node.js is the executable and the stylelint script is its first argument. `--stdin-filename`
    // gives stylelint a file name to resolve configuration and syntax from while the content
    // arrives on stdin.
    process(
      host.exec,
      nodeJsBinary.path.joinToString(),
      arrayOf()
    ) {
      args = listOf(styleLintBinary.path.joinToString()) + listOf(
        "--fix",
        "--no-color",
        "--stdin",
        "--stdin-filename",
        dummyFileName(document)
      )
      // A null working directory leaves the process with its default directory.
      workingDirectory = workingDir?.path
    }.use { process ->
      val createProcessDuration = creationTime.elapsedNow()
      stylelintLogger.trace {
        "time to createProcess =$createProcessDuration"
      }
      // `use` closes the process once the operation is built or an exception escapes.
      val operation = interactWithStyleLint(documentContents, process)
      FormattingResult.Success(
        VersionedOperation(
          baseVersion = sentDocumentTimestamp,
          operation = operation
        )
      )
    }
  }

  internal suspend fun interactWithStyleLint(
    documentContents: String,
    process: Process,
  ) : Operation {
    data class ReceivedOutput(val out: String, val err: String)

    val sendDataCreationTime = TimeSource.Monotonic.markNow()
    // Stdin must be closed before reading, otherwise stylelint keeps waiting for input and the
    // reads below never finish.
    process.stdin.send(Blob(documentContents.encodeToByteArrayUtf8()))
    // closing stdin marks the end of the input for stylelint
    process.stdin.close()
    val sendDataCreationDuration = sendDataCreationTime.elapsedNow()

    val stdout = process.stdout.consumeAsFlow()
    val stderr = process.stderr.consumeAsFlow()

    val dataReceptionStart = TimeSource.Monotonic.markNow()
    // Both streams are drained concurrently so the process cannot block on a full stderr pipe
    // while only stdout is being read.
    val receivedOutput = coroutineScope {
      val out = async {
        stdout.readAllBytes().decodeToString()
      }
      val err = async {
        stderr.readAllBytes().decodeToString()
      }
      ReceivedOutput(out.await(), err.await())
    }
    val receivingDataDuration = dataReceptionStart.elapsedNow()

    val creationOfOperationStart = TimeSource.Monotonic.markNow()
    // Non-empty stdout counts as success even if stderr has text, which is only logged. For
    // example, stdout `a{}` with stderr `warning` yields an operation, while empty stdout throws
    // with the stderr text as the message.
    return if (receivedOutput.out.isNotEmpty()) {
      if (receivedOutput.err.isNotBlank()) {
        stylelintLogger.warn { "Stylelint invocation also produced warning: ${receivedOutput.err}" }
      }
      // `createOperation` receives both the sent text and the fixed text, so the edit is expressed
      // against the original contents.
      val operation = createOperation(documentContents, receivedOutput.out)
      val operationCreationDuration = creationOfOperationStart.elapsedNow()
      stylelintLogger.trace {
        "times to sendData=$sendDataCreationDuration, receiveData=$receivingDataDuration, buildOperation = $operationCreationDuration"
      }
      operation
    } else {
      throw Exception(receivedOutput.err)
    }
  }

  // Returns null when the document has no file location or the toolchain has no stylelint entry
  // for it.
  private fun globalStyleLintForDocument(document: DocumentEntity): FileAddress? =
    document.locationFileAddress?.let { fileAddress ->
      get(styleLint.toolchainKey, fileAddress)?.fileAddress
    }

  // Resolves against the latest snapshot of known roots and their stylelint binaries.
  private fun localStyleLintForDocument(document: DocumentEntity): FileAddress? =
    localFormatterBinaryPathForDocument(document, knownRootsAndStyleLints.value)
}

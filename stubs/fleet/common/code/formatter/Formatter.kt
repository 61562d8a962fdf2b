// Host stand-in: what the host asks of a formatter, and the modes of an external formatting tool.
package fleet.common.code.formatter

import fleet.common.document.DocumentEntity
import fleet.protocol.code.formatter.FormattingResult

/** Auto runs the project's own tool, Enabled the toolchain a user names, Disabled none. */
enum class ExternalReformatToolMode { Auto, Enabled, Disabled }

interface Formatter {
  suspend fun formatDocument(document: DocumentEntity): FormattingResult

  suspend fun mayFormatDocument(document: DocumentEntity): Boolean

  fun requiresSmartMode(document: DocumentEntity): Boolean
}

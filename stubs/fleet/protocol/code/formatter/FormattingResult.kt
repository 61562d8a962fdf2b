// Host stand-in: what formatting a document gives.
package fleet.protocol.code.formatter

import fleet.api.workspace.document.VersionedOperation

sealed interface FormattingResult {
  data class Success(val operation: VersionedOperation) : FormattingResult

  data class CouldNotBeInvoked(val message: String) : FormattingResult
}

// Host stand-in: an edit and the document version it was made against.
package fleet.api.workspace.document

import andel.operation.Operation

data class VersionedOperation(val baseVersion: Long, val operation: Operation)

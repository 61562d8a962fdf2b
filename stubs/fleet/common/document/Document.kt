// Host stand-in: an open document and what the host knows of it.
package fleet.common.document

import andel.text.Text
import fleet.api.FileAddress

/** An open document: its text, the file it stands for, its media type and its version. */
class DocumentEntity(val text: Text, val file: FileAddress?, val type: String?, val version: Long)

val DocumentEntity.locationFileAddress: FileAddress? get() = file

val DocumentEntity.mediaType: String? get() = type

val DocumentEntity.timestamp: Long get() = version

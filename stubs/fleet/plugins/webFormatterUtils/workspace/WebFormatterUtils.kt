// Web-formatter helpers: a small working replacement of the host's shared code for formatters that run under Node.js.
package fleet.plugins.webFormatterUtils.workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.openProjectRoots
import fleet.common.topology.Host
import fleet.plugins.javascript.common.node.findNodeExecutable
import fleet.util.logging.KLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

/** Finds a formatter in a project root, and names the folder whose changes call for a new look. */
interface FormatterFinder {
  suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress?

  fun folderToWatch(projectRoot: SharedProjectRootEntity): FileAddress
}

/** The formatter found in each project root looked at; null where there is none. */
data class ProjectRootsAndFormatters(val formatters: Map<SharedProjectRootEntity, FileAddress?> = emptyMap())

/** Looks for a formatter in each open project root, and again when the roots or a watched folder change. */
fun availableFormatters(finder: FormatterFinder, logger: KLogger): Flow<ProjectRootsAndFormatters> = flow {
  var seen: Map<SharedProjectRootEntity, Long>? = null
  while (true) {
    val watched = openProjectRoots.associateWith { File(finder.folderToWatch(it).path.joinToString()).lastModified() }
    if (watched != seen) {
      seen = watched
      emit(ProjectRootsAndFormatters(watched.keys.associateWith { root ->
        val host = Host.lookup(root.fileAddress.hostId)!!
        val nodeJsBinary = findNodeExecutable(host, null)
        if (nodeJsBinary == null) logger.warn { "could not find nodeJs executable on host ${host.id}" }
        nodeJsBinary?.let { finder.findFormatter(root, host, it) }
      }))
    }
    delay(500)
  }
}

/** The script that [folder]/package.json names as `bin` for [name], where that file exists. */
fun findFormatterThroughPackageJson(folder: FileAddress, name: String, host: Host): FileAddress? {
  val packageJson = File(folder.path.joinToString(), "package.json").takeIf { it.isFile } ?: return null
  val bin = Json.parseToJsonElement(packageJson.readText()).jsonObject["bin"] as? JsonObject
  val script = bin?.get(name)?.jsonPrimitive?.content ?: return null
  return verifyFileExistsOrNull(FileAddress(folder.hostId, ProtocolPath.of(File(packageJson.parent, script).path)))
}

/** The formatter of the project root that holds [document]. */
fun localFormatterBinaryPathForDocument(document: DocumentEntity, rootsAndFormatters: ProjectRootsAndFormatters): FileAddress? {
  val file = document.locationFileAddress ?: return null
  return rootsAndFormatters.formatters.entries.filter { (root) ->
    val components = root.fileAddress.path.components
    root.fileAddress.hostId == file.hostId && file.path.components.take(components.size) == components
  }.maxByOrNull { it.key.fileAddress.path.components.size }?.value
}

fun conformsToGlob(document: DocumentEntity, glob: String): Boolean {
  val file = document.locationFileAddress ?: return false
  return FileSystems.getDefault().getPathMatcher("glob:$glob").matches(Path.of(file.path.joinToString()))
}

fun verifyFileExistsOrNull(address: FileAddress?): FileAddress? = address?.takeIf { File(it.path.joinToString()).isFile }

/** The folder of the document's file. */
fun workingDirForDocument(document: DocumentEntity): FileAddress? =
  document.locationFileAddress?.let { FileAddress(it.hostId, ProtocolPath(it.path.components.dropLast(1))) }

/** The document's own path, so that the formatter picks the config and syntax of that file. */
fun dummyFileName(document: DocumentEntity): String = document.locationFileAddress?.path?.joinToString() ?: "dummy.css"

/** One edit that replaces what lies between the texts' common start and end. */
fun createOperation(oldText: String, newText: String): Operation {
  val prefix = oldText.commonPrefixWith(newText).length
  val suffix = oldText.substring(prefix).commonSuffixWith(newText.substring(prefix)).length
  return Operation(prefix, oldText.length - prefix - suffix, newText.substring(prefix, newText.length - suffix))
}

// The example: does the host's part. It opens the project root of its first argument, loads the plug-in,
// formats the file of its second argument with the formatter registered as "stylelint" and prints the result.
package fleet.example

import andel.text.Text
import andel.text.charSequence
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.openProjectRoots
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.stylelint.workspace.StyleLintFormatter
import fleet.plugins.stylelint.workspace.StylelintWorkspacePlugin
import fleet.protocol.code.formatter.FormattingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File

fun main(args: Array<String>) = runBlocking {
  val pluginScope = PluginScope(SupervisorJob() + Dispatchers.Default)
  val formatter = openAndLoad(File(args[0]), pluginScope)
  val document = openDocument(File(args[1]))
  when (val result = formatter.formatDocument(document)) {
    is FormattingResult.Success -> print(result.operation.operation.applyTo(document.text.view().charSequence()))
    is FormattingResult.CouldNotBeInvoked -> println(result.message)
  }
  pluginScope.cancel()
}

fun fileAddress(file: File) = FileAddress(Host.local.id, ProtocolPath.of(file.path))

/** Opens [root] as the only project root, loads the plug-in and waits until detection has looked at the root. */
suspend fun openAndLoad(root: File, pluginScope: PluginScope): StyleLintFormatter {
  val rootEntity = SharedProjectRootEntity(root.name, fileAddress(root))
  openProjectRoots = setOf(rootEntity)
  val scope = ContributionScope()
  with(StylelintWorkspacePlugin()) { scope.load(pluginScope) }
  val formatter = scope.contributions["formatter stylelint"] as StyleLintFormatter
  formatter.knownRootsAndStyleLints.first { rootEntity in it.formatters }
  return formatter
}

fun openDocument(file: File) = DocumentEntity(Text(file.readText()), fileAddress(file), null, 1)

/*
 * Locates a stylelint install under a project root's node_modules and reports it only after
 * checking that it actually runs. findFormatter resolves a candidate path with the shared
 * package.json lookup in the folder returned by folderToWatch. It then launches the given Node.js
 * binary on that path with --version. The path is returned on a successful exit, and null
 * otherwise.
 */
package fleet.plugins.stylelint.workspace

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.exec.ProcessOutput
import fleet.api.exec.processOutput
import fleet.api.isSuccess
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.plugins.webFormatterUtils.workspace.FormatterFinder
import fleet.plugins.webFormatterUtils.workspace.findFormatterThroughPackageJson

internal data object StyleLintFinder : FormatterFinder {
  override suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress? {
    val supposedFolder = folderToWatch(projectRoot)
    val stylelintPath = findFormatterThroughPackageJson(supposedFolder, "stylelint", host)
    // A null lookup result skips the process launch entirely; a non-null path is kept only when
    // the version check passes.
    val result = stylelintPath?.let { if (formatterPresent(nodeJsBinary, host.exec, it)) stylelintPath else null }
    stylelintLogger.trace { "Stylelint existence for root ${projectRoot.id} is $result" }
    return result
  }

  override fun folderToWatch(projectRoot: SharedProjectRootEntity): FileAddress {
    // The same folder is used both as the lookup base and as the location the shared formatter
    // code watches.
    return projectRoot.fileAddress.child("node_modules", "stylelint")
  }

  private suspend fun formatterPresent(nodeJsBinary: ProtocolPath, exec: ExecApi, stylelint: FileAddress): Boolean {
    // Node runs the stylelint path as its script with --version as the only argument.
    val result: ProcessOutput = exec.processOutput(nodeJsBinary.joinToString(), stylelint.path.joinToString(), "--version")
    if (result.exitStatus.isSuccess()) {
      stylelintLogger.debug { "Stylelint at path ${stylelint.path.joinToString()} is found, version is ${result.stdoutString()}" }
      return true
    }
    else {
      // An unsuccessful exit only logs stderr and reports the formatter as absent.
      stylelintLogger.warn { "Could not invoke stylelint at path ${stylelint.path.joinToString()},  reason = ${result.stderrString()}" }
      return false
    }
  }
}

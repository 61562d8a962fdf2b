// Host stand-in: JavaScript tools whose toolchain a user can name.
package fleet.plugins.javacript.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.common.api.ToolchainKey

/** A tool that runs under Node.js, such as a formatter. */
interface JsTool {
  val name: String
  val toolchainKey: ToolchainKey
}

fun jsToolToolchain(scope: ContributionScope, tool: JsTool) {
  scope.contributions["toolchain ${tool.name}"] = tool.toolchainKey
}

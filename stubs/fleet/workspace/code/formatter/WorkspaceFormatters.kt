// Host stand-in: registers a formatter in the workspace under its id.
package fleet.workspace.code.formatter

import fleet.common.code.formatter.Formatter
import fleet.kernel.plugins.ContributionScope

fun registerWorkspaceFormatter(scope: ContributionScope, id: String, formatter: Formatter) {
  scope.contributions["formatter $id"] = formatter
}

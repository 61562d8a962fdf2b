// Host stand-in: records which settings a project root's configurator provides.
package fleet.plugins.smartMode.workspace.api

import fleet.kernel.plugins.ContributionScope

fun ContributionScope.createProjectRootSettingsWorker(name: String, settingsKeyNames: Set<String>, configuratorId: String) {
  contributions["settings $name $configuratorId"] = settingsKeyNames
}

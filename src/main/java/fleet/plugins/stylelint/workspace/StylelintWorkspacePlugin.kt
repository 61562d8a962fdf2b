/*
 * Wires stylelint into the workspace when the plugin loads. It sets up a JavaScript tool toolchain
 * and a project-root settings worker for the stylelint mode and glob keys. It also registers a
 * workspace formatter that reads the known roots and their formatters.
 */
package fleet.plugins.stylelint.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.javacript.workspace.jsToolToolchain
import fleet.plugins.javascript.common.JAVASCRIPT_CONFIGURATOR_ID
import fleet.plugins.smartMode.workspace.api.createProjectRootSettingsWorker
import fleet.plugins.stylelint.common.styleLint
import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.workspace.code.formatter.registerWorkspaceFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class StylelintWorkspacePlugin : Plugin<Unit> {
  /**
   * The companion object is the plugin key, so key points at a single shared instance.
   */
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = StylelintWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    jsToolToolchain(this, styleLint)
    createProjectRootSettingsWorker("intellij", setOf(styleLint.modeSettingsKeyName, styleLint.globSettingsKeyName), JAVASCRIPT_CONFIGURATOR_ID)
    // Eager sharing starts collecting at load, before any formatter request arrives. Until the
    // first emission, readers see an empty ProjectRootsAndFormatters.
    val knownRootsAndFormatters = knownRootsAndStyleLints().stateIn(pluginScope, SharingStarted.Eagerly, ProjectRootsAndFormatters())
    registerWorkspaceFormatter(this, "stylelint", StyleLintFormatter(knownRootsAndFormatters))
  }
}

package fleet.plugins.stylelint.common

import fleet.common.code.formatter.ExternalReformatToolMode
import fleet.common.settings.SettingsKey
import fleet.plugins.javacript.workspace.JsTool
import fleet.toolchain.common.api.ToolchainKey

/**
 * Stylelint as the plug-in describes it: its name, the mode and glob settings that decide where it
 * formats, and the toolchain a user names for Enabled mode.
 */
val styleLint = StyleLintTool()

class StyleLintTool : JsTool {
  override val name = "stylelint"
  val modeSettingsKeyName = "$name.mode"
  val globSettingsKeyName = "$name.glob"
  val modeSettingsKey = SettingsKey(modeSettingsKeyName, ExternalReformatToolMode.Auto, ExternalReformatToolMode::valueOf)
  val globSettingsKey = SettingsKey(globSettingsKeyName, "**/*.{css,scss,less}") { it }
  override val toolchainKey = ToolchainKey("$name.toolchain")
}

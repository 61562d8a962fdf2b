/*
 * Exposes the shared availability flow of project roots and formatters, with StyleLintFinder
 * supplying how stylelint is located and checked.
 */
package fleet.plugins.stylelint.workspace

import fleet.plugins.webFormatterUtils.workspace.ProjectRootsAndFormatters
import fleet.plugins.webFormatterUtils.workspace.availableFormatters
import kotlinx.coroutines.flow.Flow

internal fun knownRootsAndStyleLints(): Flow<ProjectRootsAndFormatters> = availableFormatters(StyleLintFinder, stylelintLogger)

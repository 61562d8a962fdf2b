package fleet.plugins.stylelint.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Shared logger for this package, named after StyleLintFormatter's class.
 */
internal val stylelintLogger: KLogger = KLoggers.logger(StyleLintFormatter::class)

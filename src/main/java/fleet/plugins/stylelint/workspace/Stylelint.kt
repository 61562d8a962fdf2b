/*
 * Declares a file-private identifier string for the stylelint formatter.
 */
package fleet.plugins.stylelint.workspace

private const val STYLELINT_FORMATTER_ID: String = "stylelint"

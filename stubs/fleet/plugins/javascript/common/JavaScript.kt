// Host stand-in: the id of the JavaScript configurator.
package fleet.plugins.javascript.common

const val JAVASCRIPT_CONFIGURATOR_ID: String = "javascript"

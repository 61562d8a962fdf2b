// Host stand-in: settings come from the JVM system properties named after their keys.
package fleet.common.settings

import fleet.api.FileAddress

/** A setting: its [name], its [default], and how its value is read from text. */
class SettingsKey<T>(val name: String, val default: T, val parse: (String) -> T)

/** The setting's value for that file, else its default. */
fun <T> querySettings(key: SettingsKey<T>, fileAddress: FileAddress?, mediaType: String?): T =
  System.getProperty(key.name)?.let(key.parse) ?: key.default

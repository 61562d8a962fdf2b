// Host stand-in: text to UTF-8 bytes.
package fleet.util

fun String.encodeToByteArrayUtf8(): ByteArray = encodeToByteArray()

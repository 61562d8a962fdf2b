// Host stand-in: an edit of a text, which the host applies.
package andel.operation

/** Replaces [length] characters at [offset] with [insert]. */
class Operation(val offset: Int, val length: Int, val insert: String) {
  fun applyTo(text: CharSequence): String = text.replaceRange(offset, offset + length, insert).toString()
}

// Host stand-in: a document's text and a view of it.
package andel.text

class Text(private val chars: String) {
  fun view() = TextView(chars)
}

class TextView(internal val chars: CharSequence)

fun TextView.charSequence(): CharSequence = chars

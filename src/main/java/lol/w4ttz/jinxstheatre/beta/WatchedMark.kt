/*
 * Turns a stored watched key into a display label, or returns null when the key fits neither
 * accepted shape.
 */
package lol.w4ttz.jinxstheatre.beta

fun watchedLabel(key: String): String? {
  val parts = key.split(':')
  // Two parts, such as "movie:42", give "Movie"; the id must be a positive long.
  if (parts.size == 2 && parts[0] in listOf("movie", "series") && parts[1].toLongOrNull()?.let { it > 0 } == true) {
    return parts[0].replaceFirstChar { it.uppercase() }
  }
  // Three parts are id:season:episode, and season 0 is allowed. The raw season text is kept, so
  // "7:02:5" gives "S02 E5".
  if (parts.size == 3 &&
    parts[0].toLongOrNull()?.let { it > 0 } == true &&
    parts[1].toIntOrNull()?.let { it in 0..9999 } == true &&
    parts[2].toIntOrNull()?.let { it in 1..9999 } == true
  ) {
    return "S${parts[1]} E${parts[2]}"
  }
  return null
}

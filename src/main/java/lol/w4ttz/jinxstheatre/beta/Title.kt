/*
 * Holds one search result; numberOfSeasons is 1 when the caller does not give it.
 */
package lol.w4ttz.jinxstheatre.beta

internal data class Title(
  val type: String,
  val id: Long,
  val name: String,
  val overview: String,
  val date: String,
  val posterPath: String,
  val numberOfSeasons: Int = 1
)

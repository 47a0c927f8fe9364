/*
 * An immutable value for one episode: its number, its name and an optional air date.
 */
package lol.w4ttz.jinxstheatre.beta

data class Episode(val number: Int, val name: String, val airDate: String?)

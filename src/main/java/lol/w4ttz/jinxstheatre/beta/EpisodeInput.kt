/*
 * The three outcomes of reading season and episode text: invalid input, load a whole season, or
 * play one episode.
 */
package lol.w4ttz.jinxstheatre.beta

sealed class EpisodeInput {
    data object Invalid : EpisodeInput()
    data class LoadSeason(val season: Int) : EpisodeInput()
    data class Play(val season: Int, val episode: Int) : EpisodeInput()
}

/*
 * Turns raw season and episode text into an EpisodeInput, finds the episode that follows a given
 * number, and maps episode-service errors to the message shown to the user.
 */
package lol.w4ttz.jinxstheatre.beta

fun parseEpisodeInput(season: String, episode: String): EpisodeInput {
    val seasonNumber = season.trim().toIntOrNull() ?: return EpisodeInput.Invalid
    // Season 0 is accepted, while an episode number must be at least 1.
    if (seasonNumber !in 0..9999) return EpisodeInput.Invalid
    val episodeText = episode.trim()
    // A blank episode field loads the whole season; for example, season " 3 " with episode ""
    // gives LoadSeason(3).
    if (episodeText.isEmpty()) return EpisodeInput.LoadSeason(seasonNumber)
    val episodeNumber = episodeText.toIntOrNull() ?: return EpisodeInput.Invalid
    return if (episodeNumber in 1..9999) EpisodeInput.Play(seasonNumber, episodeNumber) else EpisodeInput.Invalid
}

/**
 * Takes the lowest number above current, whatever the list order, so gaps are skipped: numbers 1,
 * 2, 5 with current 2 give 5, and null when no number is higher.
 */
fun nextEpisode(episodes: List<Episode>, current: Int): Episode? =
    episodes.filter { it.number > current }.minByOrNull { it.number }

/**
 * Only the three listed texts pass through unchanged; any other text, or null, becomes the generic
 * HTTP 404 message, so the non-null assertion cannot fail.
 */
fun episodeNotFoundMessage(error: String?): String =
    if (error in setOf("Series not found.", "No matching TVmaze show was found.", "No numbered TVmaze episodes found for this season.")) {
        error!!
    } else {
        "Episode service failed (HTTP 404)."
    }

/*
 * Checks, against exact expected strings, the TheatreCore calls that MainActivity uses to build
 * search and player URLs and to flatten a search reply into the array it reads. Runs under
 * Robolectric.
 */
package lol.w4ttz.jinxstheatre.beta

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native theatre_core calls, through TheatreCore as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class TheatreCoreTest {
  @Test
  fun searchUrlPercentEncodesUtf8AndAddsPage() {
    // Space, & and non-ASCII characters are percent-encoded as UTF-8 bytes, while the unreserved
    // characters -, _, . and ~ stay as they are.
    assertEquals(
      "https://media-host.example/_api/search.php?query=Am%C3%A9lie%20%26%20co-_.~%F0%9F%8E%AC&page=3",
      TheatreCore.searchUrl("Amélie & co-_.~\uD83C\uDFAC", 3)
    )
  }

  @Test
  fun playerUrlHasAMovieAndASeriesShape() {
    // A movie URL carries no season or episode, while the series type gets the tv shape with both.
    assertEquals("https://primesrc.me/embed/movie?tmdb=101", TheatreCore.playerUrl("movie", 101, 0, 0))
    assertEquals("https://primesrc.me/embed/tv?tmdb=301&season=2&episode=5", TheatreCore.playerUrl("series", 301, 2, 5))
  }

  @Test
  fun normalizeResultsKeepsMoviesAndSeriesOnly() {
    // The person entry is dropped, tv becomes series, title or name becomes name, and a null
    // poster_path or missing overview becomes an empty string.
    val page = """{"page":1,"total_pages":1,"results":[
      {"media_type":"movie","id":101,"title":"The Night Theatre","overview":"o","release_date":"2019-10-04","poster_path":null},
      {"media_type":"person","id":201,"name":"Theo Marsh"},
      {"media_type":"tv","id":301,"name":"The Fox Hour","first_air_date":"2020-01-15","poster_path":"/fox.jpg"}]}"""
    assertEquals(
      """[{"type":"movie","id":101,"name":"The Night Theatre","overview":"o","date":"2019-10-04","posterPath":""},""" +
        """{"type":"series","id":301,"name":"The Fox Hour","overview":"","date":"2020-01-15","posterPath":"/fox.jpg"}]""",
      TheatreCore.normalizeResults(page)
    )
    // Unparseable input gives an empty array rather than an error.
    assertEquals("[]", TheatreCore.normalizeResults("{not json"))
  }
}

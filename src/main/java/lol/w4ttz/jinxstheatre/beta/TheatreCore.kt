/*
 * Loads the native theatre_core library on first use of the object and exposes its URL-building
 * and result-normalizing functions as static JNI calls.
 */
package lol.w4ttz.jinxstheatre.beta

object TheatreCore {
  init {
    System.loadLibrary("theatre_core")
  }

  @JvmStatic external fun searchUrl(query: String, page: Int): String
  @JvmStatic external fun playerUrl(type: String, id: Long, season: Int, episode: Int): String
  @JvmStatic external fun normalizeResults(json: String): String
}

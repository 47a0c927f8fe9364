/*
 * Runs the whole app from one screen that is built in code. A search fetches a results page off
 * the main thread and adds one clickable row per title. A movie row plays at once, while a series
 * row opens the season and episode fields, which either list a season or play one episode. Playing
 * swaps the content view to a WebView, records the title in the "watched" preferences and starts
 * PlayerService with a title and subtitle. The receiver turns PlayerService's controls back into
 * pause, next and close on that WebView. The loaded and seasonEpisodes fields hold one season's
 * episode list, which listing, next-episode and subtitles all share.
 */
package lol.w4ttz.jinxstheatre.beta

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Launcher activity. It opens on IntroView and shows the main screen, built in code, once the
 * intro finishes: search, results, a series' season and episode, watched titles, the DNS line. A
 * played title shows in a WebView over it, and PlayerService's controls come back as broadcasts.
 */
class MainActivity : Activity() {
  /**
   * Non-null only while the intro is the content view; showMain clears it, so onResume stops
   * restarting it after that.
   */
  private var intro: IntroView? = null
  private lateinit var main: ScrollView
  private lateinit var dnsLine: TextView
  private lateinit var query: EditText
  private lateinit var results: LinearLayout
  /**
   * lastQuery and page record the last search that got a 200 reply, so More asks for page + 1 of
   * that same text.
   */
  private var lastQuery = ""
  private var page = 1
  private lateinit var series: LinearLayout
  private lateinit var season: EditText
  private lateinit var episode: EditText
  private lateinit var episodes: LinearLayout
  private lateinit var watched: LinearLayout
  /**
   * The series whose season and episode fields are shown; chooseEpisode does nothing while this is
   * null.
   */
  private var chosen: Title? = null
  /**
   * The WebView on screen, or null on the main screen; play reuses one across titles and
   * closePlayer destroys it.
   */
  private var player: WebView? = null
  private var playing: Title? = null
  /**
   * Season and episode of playing, both 0 for a movie because choose plays movies with 0, 0.
   */
  private var playingSeason = 0
  private var playingEpisode = 0
  /**
   * Mirrors the WebView's pause toggle; closePlayer resets it so the next player starts out
   * playing.
   */
  private var paused = false
  /** The season whose episodes seasonEpisodes holds, as (title id, season). */
  private var loaded: Pair<Long, Int>? = null
  /**
   * Trusted only when loaded matches the title and season in question; play and playNext check
   * that pair first.
   */
  private var seasonEpisodes = emptyList<Episode>()
  /**
   * Keys are the watched keys built in play and values are title names; showMain turns them into
   * sorted rows.
   */
  private val prefs by lazy { getSharedPreferences("watched", MODE_PRIVATE) }
  private val controls =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // Each control acts on the current WebView: play/pause with no player is ignored, close
        // with no player does nothing, and next with nothing playing just shows a toast.
        when (intent.action) {
          PlayerService.ACTION_PLAY_PAUSE -> player?.let { web ->
            paused = !paused
            if (paused) web.onPause() else web.onResume()
            // Tells PlayerService the new state so it can swap its Play/Pause action; the first
            // toggle sends EXTRA_PLAYING false.
            ContextCompat.startForegroundService(context, service(PlayerService.ACTION_SET_PLAYING).putExtra(PlayerService.EXTRA_PLAYING, !paused))
          }
          PlayerService.ACTION_NEXT_PLAYER -> playNext()
          PlayerService.ACTION_CLOSE_PLAYER -> if (player != null) closePlayer()
        }
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    main = ScrollView(this).apply { addView(column) }
    dnsLine = TextView(this)
    query = EditText(this).apply { hint = "Search movies and series" }
    val search = Button(this).apply {
      text = "Search"
      setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
      setOnClickListener { search(query.text.toString().trim(), 1) }
    }
    results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val more = Button(this).apply {
      text = "More"
      setOnClickListener { search(lastQuery, page + 1) }
    }
    val logo = ImageView(this).apply { setImageResource(R.drawable.tmdb_logo) }
    season = EditText(this).apply { hint = "Season" }
    episode = EditText(this).apply { hint = "Episode (blank lists the season)" }
    val go = Button(this).apply {
      text = "Episodes"
      setOnClickListener { chooseEpisode() }
    }
    episodes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    series = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
      listOf(season, episode, go, episodes).forEach(::addView)
    }
    watched = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    listOf(dnsLine, query, search, results, more, logo, series, watched).forEach(column::addView)
    val filter = IntentFilter()
    listOf(PlayerService.ACTION_PLAY_PAUSE, PlayerService.ACTION_NEXT_PLAYER, PlayerService.ACTION_CLOSE_PLAYER).forEach(filter::addAction)
    // Registered for the activity's whole life and unregistered in onDestroy;
    // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
    ContextCompat.registerReceiver(this, controls, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    // The main screen is built but not shown yet; IntroView calls showMain when it finishes.
    intro = IntroView(this).apply { onFinished = ::showMain }
    setContentView(intro)
  }

  override fun onResume() {
    super.onResume()
    // Replays the intro on each return while it is still showing; after showMain, intro is null
    // and this does nothing.
    intro?.restart()
  }

  override fun onDestroy() {
    unregisterReceiver(controls)
    super.onDestroy()
  }

  @Deprecated("Back from the player returns to the main screen.")
  override fun onBackPressed() {
    // While a title plays, back closes the player instead of leaving the activity.
    if (player != null) closePlayer() else super.onBackPressed()
  }

  private fun showMain() {
    intro = null
    setContentView(main)
    val connectivity = getSystemService(ConnectivityManager::class.java)
    // Private DNS state comes from LinkProperties on API 28 and up; older releases pass inactive
    // with no host, so the line reads off.
    val link = if (Build.VERSION.SDK_INT >= 28) connectivity?.getLinkProperties(connectivity.activeNetwork) else null
    val on = ProtectionPolicy.isAdGuardDnsActive(link?.isPrivateDnsActive == true, link?.privateDnsServerName)
    dnsLine.text = if (on) "AdGuard DNS protection: on" else "AdGuard DNS protection: off"
    watched.removeAllViews()
    // Rows come in key-string order, so movie: keys and id-first series keys group apart; keys
    // that watchedLabel rejects get no row.
    prefs.all.toSortedMap().forEach { (key, name) ->
      watchedLabel(key)?.let { label -> watched.addView(TextView(this).apply { text = "$name · $label" }) }
    }
  }

  private fun service(action: String) = Intent(this, PlayerService::class.java).setAction(action)

  private fun say(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

  /** GETs a backend URL off the main thread, its origin replaced by THEATRE_API when set. */
  private fun fetch(url: String, done: (Int, String) -> Unit) {
    // Only the backend origin is swapped, so path and query stay the same, for example when tests
    // point THEATRE_API at a local stub.
    val target = System.getenv("THEATRE_API")?.let { url.replace("https://media-host.example", it) } ?: url
    thread {
      val (code, body) =
        try {
          val connection = URL(target).openConnection() as HttpURLConnection
          val code = connection.responseCode
          // Replies of 400 and above are read from errorStream so loadSeason can parse a 404's
          // error JSON; a missing stream gives an empty body.
          code to ((if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: "")
        } catch (e: IOException) {
          -1 to ""
        }
      // The callback always runs on the UI thread, so it may touch views.
      runOnUiThread { done(code, body) }
    }
  }

  private fun search(text: String, next: Int) {
    // Blank or all-space text never sends a request.
    if (text.isEmpty()) return say("Type a title to search for.")
    fetch(TheatreCore.searchUrl(text, next)) { code, body ->
      if (code != 200) return@fetch say("Search failed.")
      // Page 1 replaces the rows and later pages append to them.
      if (next == 1) results.removeAllViews()
      lastQuery = text
      page = next
      // normalizeResults turns the raw reply into a flat array of movie and series objects with
      // type, id, name, overview, date and posterPath.
      val list = JSONArray(TheatreCore.normalizeResults(body))
      if (list.length() == 0) say(if (next == 1) "No results." else "No more results.")
      for (i in 0 until list.length()) {
        val o = list.getJSONObject(i)
        val title = Title(o.getString("type"), o.getLong("id"), o.getString("name"), o.getString("overview"), o.getString("date"), o.getString("posterPath"))
        // Any type other than movie is labelled Series, giving rows such as "The Fox Hour ·
        // 2020-01-15 · Series".
        results.addView(row("${title.name} · ${title.date} · ${if (title.type == "movie") "Movie" else "Series"}") { choose(title) })
      }
    }
  }

  private fun row(text: String, onClick: () -> Unit) =
    TextView(this).apply {
      this.text = text
      setPadding(0, 24, 0, 24)
      setOnClickListener { onClick() }
    }

  private fun choose(title: Title) {
    if (title.type == "movie") return play(title, 0, 0)
    chosen = title
    series.visibility = View.VISIBLE
    // Clears the previous series' episode rows; the season and episode fields keep their text.
    episodes.removeAllViews()
  }

  private fun chooseEpisode() {
    val title = chosen ?: return
    // Both fields are trimmed: a blank episode lists the season, season 0–9999 with episode 1–9999
    // plays directly, and anything else is Invalid.
    when (val input = parseEpisodeInput(season.text.toString(), episode.text.toString())) {
      EpisodeInput.Invalid -> say("Season must be 0 to 9999 and episode 1 to 9999.")
      is EpisodeInput.LoadSeason -> loadSeason(title, input.season) {
        episodes.removeAllViews()
        seasonEpisodes.forEach { e ->
          episodes.addView(row("E${e.number} · ${e.name}" + (e.airDate?.let { " · $it" } ?: "")) { play(title, input.season, e.number) })
        }
      }
      is EpisodeInput.Play -> play(title, input.season, input.episode)
    }
  }

  /**
   * On a 200 reply this replaces seasonEpisodes and loaded, then runs then. A 404 shows the
   * server's error text as filtered by episodeNotFoundMessage, and any other code, -1 included,
   * shows a fixed message and never calls then.
   */
  private fun loadSeason(title: Title, number: Int, then: () -> Unit) {
    fetch("https://media-host.example/_api/episodes.php?id=${title.id}&season=$number") { code, body ->
      when (code) {
        200 -> {
          val list = JSONArray(body)
          seasonEpisodes = (0 until list.length()).map { i ->
            list.getJSONObject(i).run { Episode(getInt("number"), getString("name"), if (isNull("airDate")) null else getString("airDate")) }
          }
          loaded = title.id to number
          then()
        }
        404 -> say(episodeNotFoundMessage(runCatching { JSONObject(body).getString("error") }.getOrNull()))
        else -> say("Episode service failed.")
      }
    }
  }

  private fun playNext() {
    // Only a playing series can have a next episode.
    val title = playing?.takeIf { it.type != "movie" } ?: return say("There is no next episode.")
    val number = playingSeason
    // Season is captured now, so a list arriving later is read for the season being played;
    // nextEpisode picks the lowest higher number, so 2 follows 1.
    val next = { nextEpisode(seasonEpisodes, playingEpisode)?.let { play(title, number, it.number) } ?: say("There is no next episode.") }
    // Reuses the cached list when it belongs to this title and season, otherwise fetches that
    // season first.
    if (loaded == title.id to number) next() else loadSeason(title, number, next)
  }

  private fun play(title: Title, season: Int, episode: Int) {
    // The client returns true, which stops the load, for any navigation ProtectionPolicy does not
    // allow.
    val web = player ?: WebView(this).apply {
      settings.javaScriptEnabled = true
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
          !ProtectionPolicy.isAllowedPlayerNavigation(request.url.scheme, request.url.host, request.url.path)
      }
    }
    player = web
    playing = title
    playingSeason = season
    playingEpisode = episode
    val movie = title.type == "movie"
    // Keys are movie:<id> or <id>:<season>:<episode>, such as 301:1:2, the two shapes watchedLabel
    // accepts.
    prefs.edit().putString(if (movie) "movie:${title.id}" else "${title.id}:$season:$episode", title.name).apply()
    // The name is used only when the cache is for this title and season, so an episode played
    // directly before any listing gets a plain "S1 E1".
    val name = seasonEpisodes.takeIf { loaded == title.id to season }?.find { it.number == episode }?.name
    web.loadUrl(TheatreCore.playerUrl(title.type, title.id, season, episode))
    setContentView(web)
    ContextCompat.startForegroundService(
      this,
      service(PlayerService.ACTION_UPDATE_METADATA)
        .putExtra(PlayerService.EXTRA_TITLE, title.name)
        .putExtra(PlayerService.EXTRA_SUBTITLE, if (movie) "Movie" else "S$season E$episode" + (name?.let { " · $it" } ?: ""))
    )
  }

  private fun closePlayer() {
    // The WebView is destroyed rather than kept, so the next play builds a new one.
    player?.destroy()
    player = null
    playing = null
    paused = false
    stopService(Intent(this, PlayerService::class.java))
    showMain()
  }
}

package lol.w4ttz.jinxstheatre.beta

import android.app.Activity
import android.content.Intent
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

/**
 * Launcher activity. It opens on IntroView and shows the main screen, built in code, once the
 * intro finishes: search, results, the DNS line. A played title shows in a WebView over it.
 */
class MainActivity : Activity() {
  private var intro: IntroView? = null
  private lateinit var main: ScrollView
  private lateinit var dnsLine: TextView
  private lateinit var query: EditText
  private lateinit var results: LinearLayout
  private var lastQuery = ""
  private var page = 1
  private var player: WebView? = null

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
    listOf(dnsLine, query, search, results, more, logo).forEach(column::addView)
    intro = IntroView(this).apply { onFinished = ::showMain }
    setContentView(intro)
  }

  override fun onResume() {
    super.onResume()
    intro?.restart()
  }

  @Deprecated("Back from the player returns to the main screen.")
  override fun onBackPressed() {
    if (player != null) closePlayer() else super.onBackPressed()
  }

  private fun showMain() {
    intro = null
    setContentView(main)
    val connectivity = getSystemService(ConnectivityManager::class.java)
    val link = if (Build.VERSION.SDK_INT >= 28) connectivity?.getLinkProperties(connectivity.activeNetwork) else null
    val on = ProtectionPolicy.isAdGuardDnsActive(link?.isPrivateDnsActive == true, link?.privateDnsServerName)
    dnsLine.text = if (on) "AdGuard DNS protection: on" else "AdGuard DNS protection: off"
  }

  private fun say(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

  /** GETs a backend URL off the main thread, its origin replaced by THEATRE_API when set. */
  private fun fetch(url: String, done: (Int, String) -> Unit) {
    val target = System.getenv("THEATRE_API")?.let { url.replace("https://media-host.example", it) } ?: url
    thread {
      val (code, body) =
        try {
          val connection = URL(target).openConnection() as HttpURLConnection
          val code = connection.responseCode
          code to ((if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: "")
        } catch (e: IOException) {
          -1 to ""
        }
      runOnUiThread { done(code, body) }
    }
  }

  private fun search(text: String, next: Int) {
    if (text.isEmpty()) return say("Type a title to search for.")
    fetch(TheatreCore.searchUrl(text, next)) { code, body ->
      if (code != 200) return@fetch say("Search failed.")
      if (next == 1) results.removeAllViews()
      lastQuery = text
      page = next
      val list = JSONArray(TheatreCore.normalizeResults(body))
      if (list.length() == 0) say(if (next == 1) "No results." else "No more results.")
      for (i in 0 until list.length()) {
        val o = list.getJSONObject(i)
        val title = Title(o.getString("type"), o.getLong("id"), o.getString("name"), o.getString("overview"), o.getString("date"), o.getString("posterPath"))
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
    if (title.type == "movie") play(title, 0, 0)
  }

  private fun play(title: Title, season: Int, episode: Int) {
    val web = player ?: WebView(this).apply {
      settings.javaScriptEnabled = true
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
          !ProtectionPolicy.isAllowedPlayerNavigation(request.url.scheme, request.url.host, request.url.path)
      }
    }
    player = web
    web.loadUrl(TheatreCore.playerUrl(title.type, title.id, season, episode))
    setContentView(web)
    ContextCompat.startForegroundService(
      this,
      Intent(this, PlayerService::class.java)
        .setAction(PlayerService.ACTION_UPDATE_METADATA)
        .putExtra(PlayerService.EXTRA_TITLE, title.name)
        .putExtra(PlayerService.EXTRA_SUBTITLE, "Movie")
    )
  }

  private fun closePlayer() {
    player?.destroy()
    player = null
    stopService(Intent(this, PlayerService::class.java))
    setContentView(main)
  }
}

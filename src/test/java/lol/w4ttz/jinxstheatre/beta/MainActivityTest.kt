/*
 * Drives MainActivity under Robolectric from launch through intro, search, series episodes,
 * playback and the notification controls, against a Python stub backend started once per class.
 * THEATRE_API gives the stub's address: MainActivity's fetch rewrites backend URLs to it, and
 * startBackend reads the port from it. The screen has no view ids, so each test takes the current
 * content view and walks its view tree. waitUntil idles the main looper while background fetches
 * finish, and row counts and texts depend on the stub's data.
 */
package lol.w4ttz.jinxstheatre.beta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.Socket
import java.net.URI
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs, through MainActivity as the launcher starts it, against stubs/backend.py. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  companion object {
    private lateinit var backend: Process

    @BeforeClass @JvmStatic
    fun startBackend() {
      val port = URI(System.getenv("THEATRE_API")).port
      backend = ProcessBuilder("python3", "stubs/backend.py", "$port").inheritIO().start()
      // Polls the port up to 100 times, 100 ms apart, so tests start once the stub accepts
      // connections; after about 10 s it goes on regardless.
      repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return else Thread.sleep(100) }
    }

    @AfterClass @JvmStatic
    fun stopBackend() = backend.destroy()
  }

  /**
   * A fresh activity per test, created, started and resumed, so each test begins on the intro.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * The content view's one child: the IntroView, the main ScrollView or the player WebView.
   */
  private fun screen(shown: Activity = activity): View = shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

  /**
   * Depth-first list of the view and all its descendants in child order, so the indexes used below
   * follow screen order.
   */
  private fun all(view: View = screen()): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

  private fun button(text: String) = all().filterIsInstance<Button>().first { it.text == text }

  /**
   * Clickable plain TextViews are exactly the result and episode rows that row builds.
   */
  private fun rows() = all().filter { it is TextView && it !is Button && it !is EditText && it.hasOnClickListeners() }.map { it as TextView }

  /**
   * Fetch threads post their callbacks to the main looper, so each round idles it, checks, then
   * sleeps 50 ms; 100 rounds allow about 5 s before failing.
   */
  private fun waitUntil(check: () -> Boolean) {
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (check()) return
      Thread.sleep(50)
    }
    throw AssertionError("timed out")
  }

  private fun search(query: String) {
    (screen() as? IntroView)?.onFinished?.invoke()
    // The query field is the first EditText, ahead of the season and episode fields.
    all().filterIsInstance<EditText>().first().setText(query)
    button("Search").performClick()
  }

  /** Taps up down the middle of the view, top to bottom, where the title and then the prompt stand. */
  private fun tapDownTheMiddle(view: View) {
    // One tap every 2 pixels down the vertical centre line, so it hits the prompt wherever it
    // stands.
    for (y in 0 until view.height step 2) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.width / 2f, y.toFloat(), 0))
    }
  }

  /**
   * A minimal main-frame GET request for calling the WebViewClient directly.
   */
  private fun navigation(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun introFinishesOnlyOnATapOnTheFadedInPrompt() {
    val intro = screen() as IntroView
    tapDownTheMiddle(intro)
    assertSame(intro, screen())
    // Advances looper time by four seconds for the prompt to fade in; the same taps before this
    // left the intro on screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    intro.draw(Canvas(Bitmap.createBitmap(intro.width, intro.height, Bitmap.Config.ARGB_8888)))
    tapDownTheMiddle(intro)
    assertNotSame(intro, screen())
  }

  @Test
  fun searchListsResultsMoreAppendsAndBlankSendsNothing() {
    search("the")
    // The first page gives four rows and More appends one, so the earlier rows keep their places.
    waitUntil { rows().size == 4 }
    assertEquals("The Night Theatre · 2019-10-04 · Movie", rows()[0].text)
    assertEquals("The Fox Hour · 2020-01-15 · Series", rows()[2].text)
    button("More").performClick()
    waitUntil { rows().size == 5 }
    assertEquals("The Velvet Curtain · 2012-11-30 · Movie", rows()[4].text)
    // A blank search only shows a toast; idling afterwards shows that no reply changes the rows.
    search(" ")
    assertEquals("Type a title to search for.", ShadowToast.getTextOfLatestToast())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(5, rows().size)
  }

  private fun chooseEpisode(season: String, episode: String) {
    search("fox")
    waitUntil { rows().size == 1 }
    rows()[0].performClick()
    // After the query field come the season and episode fields of the series section.
    val (seasonField, episodeField) = all().filterIsInstance<EditText>().drop(1)
    seasonField.setText(season)
    episodeField.setText(episode)
    button("Episodes").performClick()
  }

  private fun control(action: String) {
    // The package is set the way PlayerService sends its relays, so the not-exported receiver
    // accepts it.
    activity.sendBroadcast(Intent(action).setPackage(activity.packageName))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun subtitleOfStartedService() =
    generateSequence { shadowOf(activity).nextStartedService }.last().getStringExtra(PlayerService.EXTRA_SUBTITLE)

  @Test
  fun movieTapPlaysItsPlayerUrlWithTheServiceAndBackCloses() {
    search("night")
    waitUntil { rows().size == 1 }
    rows()[0].performClick()
    val web = screen() as WebView
    assertEquals("https://primesrc.me/embed/movie?tmdb=101", shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled)
    val client = shadowOf(web).webViewClient
    // false lets an allowed player path load, while true blocks an unknown host.
    assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://primesrc.me/embed/tv?tmdb=1")))
    assertTrue(client.shouldOverrideUrlLoading(web, navigation("https://ads.example/embed/tv")))
    val started = shadowOf(activity).nextStartedService
    assertEquals(PlayerService.ACTION_UPDATE_METADATA, started.action)
    assertEquals("The Night Theatre", started.getStringExtra(PlayerService.EXTRA_TITLE))
    assertEquals("Movie", started.getStringExtra(PlayerService.EXTRA_SUBTITLE))
    // A movie has no next episode.
    control(PlayerService.ACTION_NEXT_PLAYER)
    assertEquals("There is no next episode.", ShadowToast.getTextOfLatestToast())
    activity.onBackPressed()
    assertFalse(screen() is WebView)
    assertEquals(PlayerService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
  }

  @Test
  fun seriesSeasonListsEpisodesAndOnePlaysWithItsSubtitle() {
    // Spaces around the season are trimmed and the blank episode lists season 1.
    chooseEpisode(" 1 ", "")
    waitUntil { rows().size == 3 }
    // The first row is the series' own search result; the next two are its episodes.
    assertEquals(listOf("E1 · Pilot · 2020-01-15", "E2 · Second Act · 2020-01-22"), rows().drop(1).map { it.text.toString() })
    rows()[2].performClick()
    assertEquals("https://primesrc.me/embed/tv?tmdb=301&season=1&episode=2", shadowOf(screen() as WebView).lastLoadedUrl)
    assertEquals("S1 E2 · Second Act", subtitleOfStartedService())
  }

  @Test
  fun badEpisodeInputAndEpisodeService404ShowTheirMessages() {
    chooseEpisode("x", "1")
    assertEquals("Season must be 0 to 9999 and episode 1 to 9999.", ShadowToast.getTextOfLatestToast())
    // Indexes 1 and 2 are the season and episode fields; season 3 draws a 404 whose error text
    // reaches the toast unchanged.
    all().filterIsInstance<EditText>().let { it[1].setText("3"); it[2].setText("") }
    button("Episodes").performClick()
    waitUntil { ShadowToast.getTextOfLatestToast() == "No numbered TVmaze episodes found for this season." }
  }

  @Test
  fun notificationControlsToggleGoToTheNextEpisodeAndClose() {
    // Season 1 episode 1 plays directly without loading the season, so the first Next must fetch
    // it.
    chooseEpisode("1", "1")
    val web = screen() as WebView
    control(PlayerService.ACTION_PLAY_PAUSE)
    assertTrue(shadowOf(web).wasOnPauseCalled())
    val toggle = generateSequence { shadowOf(activity).nextStartedService }.last()
    assertEquals(PlayerService.ACTION_SET_PLAYING, toggle.action)
    assertFalse(toggle.getBooleanExtra(PlayerService.EXTRA_PLAYING, true))
    control(PlayerService.ACTION_NEXT_PLAYER)
    // Next fetches season 1 in the background, so the test waits for the new URL.
    waitUntil { shadowOf(web).lastLoadedUrl.endsWith("season=1&episode=2") }
    assertEquals("S1 E2 · Second Act", subtitleOfStartedService())
    // Episode 2 is the last in season 1, so a second Next finds nothing.
    control(PlayerService.ACTION_NEXT_PLAYER)
    assertEquals("There is no next episode.", ShadowToast.getTextOfLatestToast())
    control(PlayerService.ACTION_CLOSE_PLAYER)
    assertFalse(screen() is WebView)
    // Closing returns to the main screen, whose watched list now includes the last episode played.
    assertTrue(all().any { it is TextView && it.text == "The Fox Hour · S1 E2" })
  }

  @Test
  fun dnsLineSaysOnOnlyForAdGuardPrivateDns() {
    (screen() as IntroView).onFinished!!()
    assertTrue(all().any { it is TextView && it.text == "AdGuard DNS protection: off" })
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val link = LinkProperties().apply {
      setUsePrivateDns(true)
      setPrivateDnsServerName(ProtectionPolicy.DNS_HOST)
    }
    // An activity reads private DNS only in showMain, so a second activity is built to see the
    // changed link.
    shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
    val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    (screen(second) as IntroView).onFinished!!()
    assertTrue(all(screen(second)).any { it is TextView && it.text == "AdGuard DNS protection: on" })
  }
}

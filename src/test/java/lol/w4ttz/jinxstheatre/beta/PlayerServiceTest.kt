/*
 * Checks PlayerService alone under Robolectric, calling onStartCommand directly with action
 * intents instead of going through MainActivity. Each test gets a newly created service, so the
 * notification posted at create is there before any command. Assertions read the last foreground
 * notification, the wake lock, and the broadcasts the service sends back.
 */
package lol.w4ttz.jinxstheatre.beta

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** PlayerService's own job: notification, wake lock, metadata, playing state, relays and stop. */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
  private val controller = Robolectric.buildService(PlayerService::class.java).create()
  private val service = controller.get()

  private fun notification(): Notification = shadowOf(service).lastForegroundNotification

  private fun start(action: String, extras: Intent.() -> Unit = {}) {
    // Flags 0 and start id 1; the caller's block adds any extras.
    service.onStartCommand(Intent(service, PlayerService::class.java).setAction(action).apply(extras), 0, 1)
  }

  @Test
  fun createPostsPauseNotificationAndHoldsWakeLockUntilDestroy() {
    assertEquals("Theatre player", notification().extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Pause", notification().actions[0].title)
    // The wake lock held since create must be let go by destroy.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    controller.destroy()
    assertFalse(wakeLock.isHeld)
  }

  @Test
  fun metadataAndPlayingStateRepostTheNotification() {
    start(PlayerService.ACTION_UPDATE_METADATA) {
      putExtra(PlayerService.EXTRA_TITLE, "The Fox Hour")
      putExtra(PlayerService.EXTRA_SUBTITLE, "S1 E2 · Second Act")
    }
    assertEquals("The Fox Hour", notification().extras.getString(Notification.EXTRA_TITLE))
    assertEquals("S1 E2 · Second Act", notification().extras.getString(Notification.EXTRA_TEXT))
    // An empty title falls back to the default title and text, which also replaces the earlier
    // subtitle.
    start(PlayerService.ACTION_UPDATE_METADATA) { putExtra(PlayerService.EXTRA_TITLE, "") }
    assertEquals("Theatre player", notification().extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Audio may continue while the screen is off.", notification().extras.getString(Notification.EXTRA_TEXT))
    // Not playing swaps the first action from Pause to Play.
    start(PlayerService.ACTION_SET_PLAYING) { putExtra(PlayerService.EXTRA_PLAYING, false) }
    assertEquals("Play", notification().actions[0].title)
  }

  @Test
  fun controlsComeBackAsBroadcastsAndStopClosesThePlayer() {
    start(PlayerService.ACTION_PLAY_PAUSE)
    start(PlayerService.ACTION_NEXT_PLAYER)
    // The Stop player button's own intent, as the notification sends it.
    start(shadowOf(notification().actions[2].actionIntent).savedIntent.action!!)
    val sent = shadowOf(service).broadcastIntents
    assertEquals(
      listOf(PlayerService.ACTION_PLAY_PAUSE, PlayerService.ACTION_NEXT_PLAYER, PlayerService.ACTION_CLOSE_PLAYER),
      sent.map { it.action }
    )
    // Every relay names the app's own package, the one MainActivity's receiver runs in.
    assertTrue(sent.all { it.`package` == service.packageName })
    // Stop also stops the service itself after relaying close.
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}

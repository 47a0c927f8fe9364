/*
 * Runs a foreground media service that keeps playback alive with the screen off and relays
 * transport controls to the app as broadcasts. onCreate creates the notification channel, a media
 * session, the first notification and a partial wake lock, in that order. onStartCommand then
 * either forwards play/pause, next and close as broadcasts, or updates the stored title, subtitle
 * and playing flag and reposts the notification. notification() reads those three fields, so they
 * must be set before startForeground is called again. onDestroy releases the session and the wake
 * lock.
 */
package lol.w4ttz.jinxstheatre.beta

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class PlayerService : Service() {
  private var mediaSession: MediaSession? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Default title and subtitle; onStartCommand restores these same strings when the metadata
   * extras are missing or empty.
   */
  private var currentTitle = "Theatre player"
  private var currentSubtitle = "Audio may continue while the screen is off."
  /**
   * Starts true to match updateMediaState(true) in onCreate; notification() reads it to choose
   * between the Pause and Play button.
   */
  private var isPlaying = true

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Channels exist only from API 26, and the channel must exist before startForeground posts on
    // it; low importance keeps the notification silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NotificationManager::class.java)
      val channel = NotificationChannel(CHANNEL_ID, "Theatre player", NotificationManager.IMPORTANCE_LOW)
      manager.createNotificationChannel(channel)
    }
    mediaSession =
      MediaSession(this, "JinxsTheatrePlayer").apply {
      isActive = true
      setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
      // The callbacks hold no player of their own: play and pause send the same toggle broadcast,
      // so the receiver decides which way to switch.
      setCallback(object : MediaSession.Callback() {
        override fun onPlay() {
          broadcast(ACTION_PLAY_PAUSE)
        }

        override fun onPause() {
          broadcast(ACTION_PLAY_PAUSE)
        }

        override fun onSkipToNext() {
          broadcast(ACTION_NEXT_PLAYER)
        }

        override fun onStop() {
          broadcast(ACTION_CLOSE_PLAYER)
        }
      })
      setPlaybackToLocal(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      }
    // The playing state is set before the first notification so its button shows Pause; no
    // metadata is set here, so the session has none until an update-metadata intent arrives.
    updateMediaState(true)
    // This comes after session creation because the notification on API 26+ embeds the session
    // token.
    startForeground(NOTIFICATION_ID, notification())

    // Keeps the CPU running so playback continues with the screen off.
    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
    wakeLock =
      powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JinxsTheatre:screenOffPlayback").apply {
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        acquire()
      }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Stop tells the app to close its player before the service stops; because every check
    // compares the same action, at most one branch runs per intent.
    if (intent?.action == ACTION_STOP) {
      sendBroadcast(Intent(ACTION_CLOSE_PLAYER).setPackage(packageName))
      stopSelf()
    }
    if (intent?.action == ACTION_PLAY_PAUSE) broadcast(ACTION_PLAY_PAUSE)
    if (intent?.action == ACTION_NEXT_PLAYER) broadcast(ACTION_NEXT_PLAYER)
    if (intent?.action == ACTION_UPDATE_METADATA) {
      // Null and empty extras both fall back to the defaults, so sending an empty string resets
      // the text.
      currentTitle = intent.getStringExtra(EXTRA_TITLE)?.takeIf(String::isNotEmpty) ?: "Theatre player"
      currentSubtitle =
        intent.getStringExtra(EXTRA_SUBTITLE)?.takeIf(String::isNotEmpty)
          ?: "Audio may continue while the screen is off."
      updateMediaMetadata()
      // Reposting with the same id replaces the shown notification, and setOnlyAlertOnce keeps the
      // update silent.
      startForeground(NOTIFICATION_ID, notification())
    }
    if (intent?.action == ACTION_SET_PLAYING) {
      // A missing extra counts as playing.
      updateMediaState(intent.getBooleanExtra(EXTRA_PLAYING, true))
      startForeground(NOTIFICATION_ID, notification())
    }
    // Not sticky: if the process is killed, the system does not recreate the service on its own.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // The session is deactivated before it is released, and the wake lock is released only if
    // still held, because releasing a lock that is not held throws.
    mediaSession?.isActive = false
    mediaSession?.release()
    mediaSession = null
    wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
    wakeLock = null
    super.onDestroy()
  }

  private fun broadcast(action: String) {
    // setPackage limits delivery to receivers inside this app.
    sendBroadcast(Intent(action).setPackage(packageName))
  }

  private fun updateMediaMetadata() {
    mediaSession?.setMetadata(
      MediaMetadata.Builder()
        .putText(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
        .putText(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, currentTitle)
        .putText(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, currentSubtitle)
        .build()
    )
  }

  private fun updateMediaState(playing: Boolean) {
    isPlaying = playing
    // Position is unknown and speed is 1, so controllers show the state but no progress.
    val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
    mediaSession?.setPlaybackState(
      PlaybackState.Builder()
        .setActions(
          PlaybackState.ACTION_STOP or
            PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_SKIP_TO_NEXT
        )
        .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
        .build()
    )
  }

  private fun notification(): Notification {
    // Tapping the notification reopens MainActivity, and SINGLE_TOP reuses it when it is already
    // on top.
    val content =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    // Each button gets its own request code and action, and its intent comes back to this
    // service's onStartCommand; FLAG_UPDATE_CURRENT refreshes an existing PendingIntent instead of
    // creating a new one.
    fun action(request: Int, action: String) =
      PendingIntent.getService(
        this,
        request,
        Intent(this, PlayerService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    // Pairs an icon with a label for the toggle button.
    val playPause =
      if (isPlaying) {
        android.R.drawable.ic_media_pause to "Pause"
      } else {
        android.R.drawable.ic_media_play to "Play"
      }
    // Below API 26 the compat builder is used; no media style is applied there, so the session is
    // not linked to the notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(currentTitle)
        .setContentText(currentSubtitle)
        .setContentIntent(content)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(playPause.first, playPause.second, action(1, ACTION_PLAY_PAUSE))
        .addAction(android.R.drawable.ic_media_next, "Next episode", action(2, ACTION_NEXT_PLAYER))
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop player", action(3, ACTION_STOP))
        .build()
    }
    // MediaStyle ties the notification to the session, and the compact-view indices 0, 1 and 2
    // refer to the three actions in the order they are added below.
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(currentTitle)
      .setContentText(currentSubtitle)
      .setContentIntent(content)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setStyle(
        Notification.MediaStyle()
          .setMediaSession(mediaSession?.sessionToken)
          .setShowActionsInCompactView(0, 1, 2)
      )
      .addAction(Notification.Action.Builder(playPause.first, playPause.second, action(1, ACTION_PLAY_PAUSE)).build())
      .addAction(
        Notification.Action.Builder(android.R.drawable.ic_media_next, "Next episode", action(2, ACTION_NEXT_PLAYER))
          .build()
      )
      .addAction(
        Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Stop player", action(3, ACTION_STOP))
          .build()
      )
      .build()
  }

  companion object {
    /**
     * ACTION_STOP is private and is handled only by onStartCommand; the public actions are the
     * broadcasts the rest of the app listens for.
     */
    private const val ACTION_STOP = "lol.w4ttz.jinxstheatre.beta.STOP_PLAYER"
    const val ACTION_CLOSE_PLAYER = "lol.w4ttz.jinxstheatre.beta.CLOSE_PLAYER"
    const val ACTION_PLAY_PAUSE = "lol.w4ttz.jinxstheatre.beta.PLAY_PAUSE_PLAYER"
    const val ACTION_NEXT_PLAYER = "lol.w4ttz.jinxstheatre.beta.NEXT_PLAYER"
    const val ACTION_UPDATE_METADATA = "lol.w4ttz.jinxstheatre.beta.UPDATE_METADATA"
    const val ACTION_SET_PLAYING = "lol.w4ttz.jinxstheatre.beta.SET_PLAYING"
    const val EXTRA_TITLE = "title"
    const val EXTRA_SUBTITLE = "subtitle"
    const val EXTRA_PLAYING = "playing"
    private const val CHANNEL_ID = "theatre_player"
    private const val NOTIFICATION_ID = 4108
  }
}

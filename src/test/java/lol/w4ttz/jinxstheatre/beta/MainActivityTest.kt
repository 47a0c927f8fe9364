package lol.w4ttz.jinxstheatre.beta

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun screen(): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

  /** Taps up down the middle of the view, top to bottom, where the title and then the prompt stand. */
  private fun tapDownTheMiddle(view: View) {
    for (y in 0 until view.height step 2) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.width / 2f, y.toFloat(), 0))
    }
  }

  @Test
  fun introFinishesOnlyOnATapOnTheFadedInPrompt() {
    val intro = screen() as IntroView
    tapDownTheMiddle(intro)
    assertSame(intro, screen())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    intro.draw(Canvas(Bitmap.createBitmap(intro.width, intro.height, Bitmap.Config.ARGB_8888)))
    tapDownTheMiddle(intro)
    assertNotSame(intro, screen())
  }
}

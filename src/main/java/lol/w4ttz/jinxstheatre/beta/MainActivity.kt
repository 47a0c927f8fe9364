package lol.w4ttz.jinxstheatre.beta

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

/**
 * Launcher activity. It opens on IntroView and shows the main screen, built in code, once the
 * intro finishes.
 */
class MainActivity : Activity() {
  private var intro: IntroView? = null
  private lateinit var main: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    intro = IntroView(this).apply { onFinished = ::showMain }
    setContentView(intro)
  }

  override fun onResume() {
    super.onResume()
    intro?.restart()
  }

  private fun showMain() {
    intro = null
    setContentView(main)
  }
}

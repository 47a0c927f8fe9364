/*
 * Draws an animated intro on a black background: 70 drifting, pulsing particles fade in, a
 * two-line title glows in after 0.6 s, and a bordered tap prompt fades in from 2.4 s. All timing
 * is derived from the uptime elapsed since startTime, and onDraw keeps requesting frames while
 * running is true. A release inside the prompt, once it is more than 60% opaque, stops the frame
 * loop and calls onFinished once. restart resets the clock and the tap guard so the sequence can
 * play again.
 */
package lol.w4ttz.jinxstheatre.beta

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class IntroView(context: Context) : View(context) {
    var onFinished: (() -> Unit)? = null
    private val density = resources.displayMetrics.density
    /**
     * The fixed seed gives each new view the same first particle layout; later resizes continue
     * the same sequence.
     */
    private val random = Random(7)
    private val particles = mutableListOf<Particle>()
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textSize = 19f * density
    }
    private val lines = listOf(")inx's{Theatre}", "// fr0m :: {fox w/ ♥}")
    private var startTime = SystemClock.uptimeMillis()
    private var running = true

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
    }

    fun restart() {
        startTime = SystemClock.uptimeMillis()
        // Allows the one-shot tap again once the prompt fades back in; running resumes the frame
        // loop in onDraw.
        finishedNotified = false
        buttonAlpha = 0f
        buttonRect.setEmpty()
        running = true
        invalidate()
    }

    /**
     * Rebuilds all 70 particles for the new size: speed is 8 to 36 dp/s, sideways drift is up to 7
     * dp/s either way, radius is 1 to 3.2 dp, about 40% are purple, and phase lies in 0 to 6.28.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        particles.clear()
        repeat(70) {
            particles += Particle(
                random.nextFloat() * w,
                random.nextFloat() * h,
                (8f + random.nextFloat() * 28f) * density,
                (random.nextFloat() - .5f) * 14f * density,
                (1f + random.nextFloat() * 2.2f) * density,
                random.nextFloat() < .4f,
                random.nextFloat() * 6.28f,
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        val t = (SystemClock.uptimeMillis() - startTime) / 1000f
        val fadeIn = (t / 1.2f).coerceIn(0f, 1f)
        particles.forEach { p ->
            p.y -= p.speed * .016666668f
            p.x += p.drift * .016666668f * sin((p.phase + t).toDouble()).toFloat()
            // A particle that rises more than 10 px above the top wraps to just below the bottom
            // at a new random x.
            if (p.y < -10f) {
                p.y = height + 10f
                p.x = random.nextFloat() * width
            }
            // The pulse swings between 0.10 and 0.80, and fadeIn scales it; at t = 0.6 s fadeIn is
            // 0.5, so the peak alpha is about 102.
            val pulse = .45f + sin((t * 1.6f + p.phase).toDouble()).toFloat() * .35f
            val color = if (p.purple) Color.rgb(176, 108, 255) else Color.rgb(0, 229, 255)
            particlePaint.color = color
            particlePaint.alpha = (255 * pulse * fadeIn).toInt().coerceIn(0, 255)
            particlePaint.setShadowLayer(p.radius * 4f, 0f, 0f, color)
            canvas.drawCircle(p.x, p.y, p.radius, particlePaint)
        }

        val titleT = t - .6f
        if (titleT > 0f) {
            // The glow has a 2 s period: it is 0 as the title appears, peaks at 1 one second
            // later, and sets both the blur and the strength, which runs from 0.55 to 1.
            val glow = .5f + sin(titleT * 2.0 * PI / 2.0 - PI / 2.0).toFloat() * .5f
            val alpha = titleT.coerceIn(0f, 1f)
            val glowBlur = 26f * glow * density / 3f + 4f
            val glowStrength = .55f + glow * .45f
            val bottom = drawTitle(canvas, alpha, glowBlur, glowStrength)
            // The prompt fades in between t = 2.4 s and 3.4 s.
            val buttonT = (t - 2.4f).coerceIn(0f, 1f)
            if (buttonT > 0f) drawPrompt(canvas, bottom, buttonT, glowBlur, glowStrength)
        }
        // Once a tap clears running, no further frames are requested, so the last frame stays on
        // screen until restart.
        if (running) postInvalidateOnAnimation()
    }

    private fun drawGlyphs(canvas: Canvas, text: String, startX: Float, y: Float, alpha: Float, glowBlur: Float, glowStrength: Float) {
        val cyan = Color.rgb(0, 229, 255)
        val violet = Color.rgb(157, 108, 255)
        val eyeIndex = text.indexOf("_)")
        var x = startX
        // Glyphs are drawn one by one so each can take its own color, with x advancing by that
        // glyph's measured width.
        text.forEachIndexed { i, ch ->
            val color = if ((eyeIndex >= 0 && (i == eyeIndex || i == eyeIndex + 1)) || ch.isLetterOrDigit()) cyan else violet
            textPaint.color = color
            textPaint.alpha = (255 * alpha * (.7f + glowStrength * .3f)).toInt().coerceIn(0, 255)
            textPaint.setShadowLayer(glowBlur * density, 0f, 0f, Color.argb((255 * alpha * glowStrength).toInt().coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color)))
            val s = ch.toString()
            canvas.drawText(s, x, y, textPaint)
            x += textPaint.measureText(s)
        }
    }

    private fun drawTitle(canvas: Canvas, alpha: Float, glowBlur: Float, glowStrength: Float): Float {
        // The size is reset here because drawPrompt leaves the shared textPaint at 14 dp.
        textPaint.textSize = 19f * density
        val lineHeight = textPaint.fontSpacing * 1.25f
        val widest = lines.maxOf { textPaint.measureText(it) }
        val x = (width - widest) / 2f
        // The two lines are centered as a block, with the first baseline half a line height above
        // the middle, plus a third of the text size.
        var y = height / 2f - (lines.size - 1) * lineHeight / 2f + textPaint.textSize / 3f
        lines.forEach { line ->
            drawGlyphs(canvas, line, x, y, alpha, glowBlur, glowStrength)
            y += lineHeight
        }
        // Returns the bottom of the last line, since y has already stepped one line past it, so
        // the prompt can be placed below the title.
        return y - lineHeight + textPaint.descent()
    }

    private val buttonRect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private var buttonAlpha = 0f
    private var finishedNotified = false

    private fun drawPrompt(canvas: Canvas, y: Float, alpha: Float, glowBlur: Float, glowStrength: Float) {
        val text = "// tap to continue... ::"
        textPaint.textSize = 14f * density
        val textWidth = textPaint.measureText(text)
        val padX = 22f * density
        val padY = 14f * density
        val top = y + 36f * density
        // The box is 44 dp wider than the text and 28 dp plus one font spacing tall, starting 36
        // dp below the title.
        val rect = RectF((width - textWidth) / 2f - padX, top, (width + textWidth) / 2f + padX, top + padY * 2 + textPaint.fontSpacing)
        // onTouchEvent hit-tests against this rect and alpha. Until the prompt is drawn after each
        // restart, the rect is empty and alpha is 0, so taps are ignored.
        buttonRect.set(rect)
        buttonAlpha = alpha
        borderPaint.color = Color.argb((255 * alpha * glowStrength).toInt().coerceIn(0, 255), 0, 229, 255)
        borderPaint.setShadowLayer(glowBlur * density, 0f, 0f, borderPaint.color)
        canvas.drawRoundRect(rect, 22f * density, 22f * density, borderPaint)
        // The ascent is negative, so subtracting it puts the text's top padY inside the border.
        drawGlyphs(canvas, text, rect.left + padX, rect.top + padY - textPaint.ascent(), alpha, glowBlur, glowStrength)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Opacity above 0.6 means a tap is accepted only once t passes 3.0 s, and only on
        // ACTION_UP.
        if (event.action == MotionEvent.ACTION_UP && buttonAlpha > .6f && buttonRect.contains(event.x, event.y) && !finishedNotified) {
            finishedNotified = true
            running = false
            performClick()
            onFinished?.invoke()
        }
        // Consuming every event keeps the rest of each gesture coming, so the ACTION_UP arrives
        // here.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Only x and y change after creation; the other values stay fixed until the next resize
     * rebuilds the list.
     */
    private class Particle(var x: Float, var y: Float, val speed: Float, val drift: Float, val radius: Float, val purple: Boolean, val phase: Float)
}

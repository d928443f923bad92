/*
 * The flash is a small state machine on the main thread. startColorEffect moves it from idle to
 * running and schedules onDone; stopColorEffect brings it back to idle. Both only post to
 * mainHandler, so running and pendingDone are read and written only on the main thread.
 */
package com.example.ekycplugin.eykc.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * Flash layer over the camera preview. startColorEffect fills the view with one of the four colours
 * that FaceEngine's tint knows, picked at random, and calls onDone on the main thread once the flash
 * has lasted FLASH_MS. The colour stays until stopColorEffect. Both may be called from any thread;
 * the work runs on the main thread in call order.
 */
class ColorEffectView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : View(context, attrs) {

        /** Code of the last flash's colour (r, g, b or y); null until the first flash. */
        var colorString: String? = null
                private set

        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Set when a flash starts and cleared only by stopColorEffect, not when onDone runs, so a
         * start after onDone is still ignored until a stop.
         */
        private var running = false
        private var pendingDone: Runnable? = null

        /** A call while a flash runs (until stopColorEffect) starts no second one. */
        fun startColorEffect(onDone: () -> Unit) {
                mainHandler.post {
                        if (running) return@post
                        running = true
                        // One of the four keys, for example "g", which paints Color.GREEN and sets
                        // colorString to "g".
                        val code = COLORS.keys.random()
                        colorString = code
                        setBackgroundColor(COLORS.getValue(code))
                        // The Runnable is kept so that stopColorEffect can remove it before its
                        // 300 ms are up.
                        pendingDone = Runnable { onDone() }.also { mainHandler.postDelayed(it, FLASH_MS) }
                }
        }

        /** Cancels a pending onDone and clears the view. */
        fun stopColorEffect() {
                mainHandler.post {
                        // If onDone has already run there is nothing to remove, and the call does
                        // nothing.
                        pendingDone?.let { mainHandler.removeCallbacks(it) }
                        pendingDone = null
                        running = false
                        setBackgroundColor(Color.TRANSPARENT)
                }
        }

        companion object {
                private const val FLASH_MS = 300L
                private val COLORS = mapOf(
                        "r" to Color.RED,
                        "g" to Color.GREEN,
                        "b" to Color.BLUE,
                        "y" to Color.YELLOW
                )
        }
}

/*
 * Hosts the app's Compose UI in a Spanish-locale, secure, fullscreen window with a dark theme.
 * Every key event passes through dispatchKeyEvent, which tries a fixed chain of stages in order:
 * rest wake-up, scene keys, recommendation BACK, OK long-press, media keys, channel buttons,
 * player arrows, then default dispatch. The first stage that consumes an event ends the chain.
 * Each stage is a nullable lambda that other code assigns; while it is null, that stage is
 * skipped, except that a pending BACK or OK press is still finished. Each key event and user
 * interaction refreshes lastInput, a timestamp kept in Compose state.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import java.util.Locale

class AuraActivity : ComponentActivity() {

    // Devuelve true mientras la escena de reposo está activa; la tecla que la despierta se descarta.
    var wakeRest: (() -> Boolean)? = null
    /**
     * Keycode of the key that ended rest. While it is nonzero, every event is swallowed until that
     * key's key-up; 0 means no key is being swallowed.
     */
    private var wakeKey = 0
    var sceneKey: ((KeyEvent) -> Boolean)? = null
    var playerArrow: ((Int) -> Boolean)? = null

    private val remoteHandler = Handler(Looper.getMainLooper())
    /**
     * okPending is true from a first OK key-down until its key-up. okLong is set by holdOk once
     * the key has been held long enough, so that the key-up does not also click.
     */
    private var okPending = false
    private var okLong = false
    /**
     * Kept as Compose state so that composables reading lastInput recompose when it changes.
     * elapsedRealtime is monotonic and ignores wall-clock changes.
     */
    private val lastInputState = mutableLongStateOf(SystemClock.elapsedRealtime())
    var lastInput: Long
        get() = lastInputState.longValue
        private set(value) {
            lastInputState.longValue = value
        }

    /**
     * Builds a copy of the configuration with locale "es", so resources resolve in Spanish
     * whatever the device language is.
     */
    override fun attachBaseContext(base: Context) {
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale("es"))
        super.attachBaseContext(base.createConfigurationContext(config))
    }
    /**
     * While set, BACK is taken away from normal dispatch and this is invoked on the key-up
     * instead.
     */
    var recommendationBack: (() -> Unit)? = null
    /**
     * Records that a BACK key-down was consumed, so its key-up is still handled even if
     * recommendationBack is cleared in between.
     */
    private var recommendationBackDown = false

    /**
     * The matching key-up may never reach this window after focus is lost, so the swallowed wake
     * key and the pending long-press are reset here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            // Al perder el foco se olvidan la tecla de despertar y el OK pendiente
            wakeKey = 0
            okPending = false
            remoteHandler.removeCallbacks(holdOk)
        }
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onUserInteraction() {
        lastInput = SystemClock.elapsedRealtime()
        super.onUserInteraction()
    }

    override fun onPause() {
        // Paired with enter() in onResume, so the two calls alternate with the activity's pause
        // and resume cycle.
        PlaybackVisibility.leave()
        super.onPause()
    }

    override fun onResume() {
        PlaybackVisibility.enter()
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        lastInput = SystemClock.elapsedRealtime()
        // Si se durmió y aún no se soltó la tecla que lo despertó
        // (mantiene, rebota), se ignora hasta el key-up: no despierta ni llega al contenido.
        if (wakeKey != 0) {
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == wakeKey) wakeKey = 0
            return true
        }
        if (wakeRest?.invoke() == true) {
            // A rest ended by a key-up leaves wakeKey at 0, because there is no later key-up to
            // wait for.
            wakeKey = if (event.action == KeyEvent.ACTION_DOWN) event.keyCode else 0
            return true
        }
        // La escena activa puede consumir la tecla antes que nadie.
        sceneKey?.let { if (it(event)) return true }
        // BACK propio mientras haya un manejador de recomendaciones o un BACK pendiente.
        if (event.keyCode == KeyEvent.KEYCODE_BACK &&
            (recommendationBackDown || recommendationBack != null)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                recommendationBackDown = true
                return true
            }
            if (event.action == KeyEvent.ACTION_UP) {
                val backWasDown = recommendationBackDown
                recommendationBackDown = false
                // A canceled key-up clears the flag without invoking the handler. A key-up with no
                // consumed key-down returns false and is not passed to super.
                if (backWasDown && !event.isCanceled) recommendationBack?.invoke()
                return backWasDown
            }
        }
        // OK/Enter: mantener = acción larga; pulsación corta = clic normal del botón del control.
        if (event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER) &&
            (longOk != null || okPending)
        ) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Auto-repeat key-downs while the key is held are consumed without restarting
                    // the timer.
                    if (event.repeatCount == 0) {
                        okPending = true
                        okLong = false
                        // Example: holding OK for 600 ms runs holdOk, which sets okLong and calls
                        // longOk; the later key-up is then consumed.
                        remoteHandler.postDelayed(holdOk, 600)
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    remoteHandler.removeCallbacks(holdOk)
                    okPending = false
                    if (!okLong) {
                        // The original key-down was swallowed. For a short press (released at 200
                        // ms, say), a key-down with repeat count 0 is rebuilt from the event's
                        // times and sent first, then the real key-up, so the focused view still
                        // sees a full click.
                        super.dispatchKeyEvent(
                            KeyEvent(
                                event.downTime,
                                event.eventTime,
                                KeyEvent.ACTION_DOWN,
                                event.keyCode,
                                0,
                            ),
                        )
                        return super.dispatchKeyEvent(event)
                    }
                    return true
                }
            }
        }
        // Teclas multimedia: al manejador si lo hay; sin manejador siguen su curso normal.
        if (
            event.keyCode in listOf(
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            )
        ) {
            val handler = mediaAction
            if (handler != null) {
                // Only the first key-down reaches the handler, and its result is returned as is. A
                // false result ends dispatch without calling super.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    return handler(event.keyCode)
                }
                // repeat/key-up: se consumen
                return true
            }
        }
        // Botones de canal: arriba = +1, abajo = -1.
        val channelDirection = when {
            event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP -> 1
            event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            else -> 0
        }
        // With no changeChannel handler, channel keys fall through to the next stage.
        if (channelDirection != 0 && changeChannel != null) {
            // Se consumen ambas fases; solo el primer key-down cambia de canal.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                changeChannel?.invoke(channelDirection)
            }
            return true
        }
        // ↑↓ al reproductor si las consume.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
            val handler = playerArrow
            if (handler != null && handler(event.keyCode)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private val holdOk = Runnable {
        // Checking okPending means the long action is skipped if the press has already ended or
        // been reset by a focus loss.
        if (okPending) {
            okLong = true
            longOk?.invoke()
        }
    }

    var longOk: (() -> Unit)? = null
    // Cambio de canal: recibe +1 o -1.
    var changeChannel: ((Int) -> Unit)? = null
    // Teclas multimedia: recibe el código de tecla y devuelve si la consumió.
    var mediaAction: ((Int) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops the window's content from appearing in screenshots or screen
        // recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Sticky immersive mode hides the status and navigation bars; after a swipe they show only
        // for a short time.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContent {
            AuraLanguage.initialize(this@AuraActivity)
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Gold,
                    onPrimary = Ink,
                    background = Ink,
                    surface = Panel,
                    onSurface = Color.White,
                ),
                typography = Typography(
                    bodyLarge = TextStyle(fontFamily = AuraFont, fontSize = 14.sp),
                    bodyMedium = TextStyle(fontFamily = AuraFont, fontSize = 13.sp),
                    labelLarge = TextStyle(fontFamily = AuraFont, fontSize = 12.sp),
                ),
            ) {
                AuraRoot(this@AuraActivity)
            }
        }
    }
}

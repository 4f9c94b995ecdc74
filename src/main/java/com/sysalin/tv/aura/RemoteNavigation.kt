/*
 * Wraps a window's key callback so remote-control keys get custom handling: held D-pad keys are
 * replayed on a main-thread timer, channel keys move focus several steps, and BACK may first fold
 * a list back to its start. RemoteWindowNavigation installs the wrapper inside a DisposableEffect
 * keyed on the window and lifecycle. On dispose it restores the original callback only if the
 * wrapper is still installed. Each installation has its own repeat policy, handler, paging job and
 * BACK lock, all reset by one stop routine that runs on pause, stop, focus loss, other key presses
 * and disposal. AuraDialog and AuraAlertDialog add the same handling to dialogs, which have their
 * own windows and callbacks.
 */
package com.sysalin.tv.aura

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Window
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found, and returns null if the
 * chain ends in a context that is neither.
 */
internal fun Context.remoteActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.remoteActivity()
    else -> null
}

// 接管当前窗口的按键回调：方向键连发、频道键翻页、BACK 折回列表起点。🧭
@Composable
fun RemoteWindowNavigation(
    paging: Boolean = true,
    backToStart: Boolean = true,
) {
    val view = LocalView.current
    val context = LocalContext.current
    // Inside a Dialog the composition view's parent provides the dialog window; otherwise the
    // hosting activity's window is used. It may be null, in which case nothing is installed.
    val window = (view.parent as? DialogWindowProvider)?.window ?: context.remoteActivity()?.window
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // These updated-state holders let the long-lived callback read the latest parameters and
    // opening policy without reinstalling the wrapper on every recomposition.
    val pagingState = rememberUpdatedState(paging)
    val backToStartState = rememberUpdatedState(backToStart)
    val openingPolicy = rememberUpdatedState(LocalOpeningSelect.current)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(window, lifecycle) {
        // With no window or no callback there is nothing to wrap, so a no-op result is returned
        // and nothing is restored later.
        val base = window?.callback ?: return@DisposableEffect object : DisposableEffectResult {
            override fun dispose() {}
        }
        val handler = Handler(Looper.getMainLooper())
        val repeats = RemoteRepeatPolicy()
        // Identity token passed to RemoteMotion.begin and end, so this installation's motion can
        // be ended.
        val motion = Any()
        // Holds the running channel-key paging coroutine so stop can cancel it.
        val pageJob = Ref.ObjectRef<Job>()
        // BACK 已被列表消费后，同键的长按重复与抬起一并吞掉：由 down 锁定、up 解锁。🧭
        val backConsumed = Ref.BooleanRef()
        // Cancels every source of motion at once: the held key, all pending ticks, the paging job
        // and the motion token.
        fun stop() {
            repeats.stop()
            handler.removeCallbacksAndMessages(null)
            pageJob.element?.cancel()
            RemoteMotion.end(motion)
        }
        // 连发间隔由 RemoteRepeatPolicy 按已按住的时长给出。🧭
        val ticker = object : Runnable {
            override fun run() {
                // KEYCODE_UNKNOWN means no key is held, so the tick does nothing and is not
                // rescheduled.
                val keyCode = repeats.key()
                if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return
                // 每跳合成一次按下事件交给原回调。🧭
                RemoteMotion.step()
                val now = SystemClock.uptimeMillis()
                // The synthetic down has repeatCount 0 and goes straight to base, so it never
                // re-enters the wrapper's repeat logic.
                base.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
                // 仍握着才排下一跳。🧭
                if (repeats.key() != KeyEvent.KEYCODE_UNKNOWN) {
                    handler.postDelayed(this, RemoteRepeatPolicy.interval(repeats.elapsed(now)))
                }
            }
        }
        // All Window.Callback methods delegate to base except key dispatch and focus changes.
        val wrapped = object : Window.Callback by base {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                val keyCode = event.keyCode
                // 选项弹窗的拦截策略先于其它处理。🧭
                val policy = openingPolicy.value
                // A consumed key stops here and never reaches base.
                if (policy != null &&
                    policy.consume(keyCode, event.action == KeyEvent.ACTION_DOWN,
                        event.action == KeyEvent.ACTION_UP, event.repeatCount, event.downTime)
                ) return true
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the first down of a BACK press tries the fold, and only when both
                    // backToStart and paging are on.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        // BACK 先尝试把列表折回起点，成功则吞掉本次返回。🧭
                        if (backToStartState.value && pagingState.value && ListBackNavigation.go(window)) {
                            backConsumed.element = true
                            stop()
                            return true
                        }
                    }
                    // If the fold did not happen, backConsumed stays false and BACK falls through
                    // to base as a normal return.
                    if (backConsumed.element) {
                        if (event.action == KeyEvent.ACTION_UP) backConsumed.element = false
                        return true
                    }
                }
                // 频道键按 RemotePageTarget 给出的步数逐次移动焦点，按住只响应首次按下。🧭
                if ((keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                        keyCode == KeyEvent.KEYCODE_CHANNEL_UP) && pagingState.value
                ) {
                    // Repeated downs and the up return true below without reaching base, so a held
                    // channel key pages once.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        stop()
                        RemoteMotion.begin(motion)
                        pageJob.element = scope.launch {
                            try {
                                // For example, if steps() returns 3, focus moves three times with
                                // a 60 ms pause after each. It ends early when moveFocus returns
                                // false, and the finally block ends motion even on cancellation.
                                repeat(RemotePageTarget.steps()) {
                                    val direction = if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                                        FocusDirection.Down
                                    } else {
                                        FocusDirection.Up
                                    }
                                    if (!focusManager.moveFocus(direction)) return@launch
                                    delay(60L)
                                }
                            } finally {
                                if (pageJob.element === coroutineContext[Job]) RemoteMotion.end(motion)
                            }
                        }
                    }
                    // When paging is off, channel keys skip this block and take the generic path:
                    // stop, then base.
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    // 抬起时停止连发
                    if (event.action == KeyEvent.ACTION_UP) {
                        // The up always reaches base. The tick and motion are cleared only when
                        // release reports true.
                        if (repeats.release(keyCode)) {
                            handler.removeCallbacks(ticker)
                            RemoteMotion.end(motion)
                        }
                        return base.dispatchKeyEvent(event)
                    }
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // A down the policy rejects is swallowed. An accepted down reaches base at
                        // once, and the first synthetic repeat follows 280 ms later.
                        if (!repeats.press(keyCode, SystemClock.uptimeMillis(), event.repeatCount)) {
                            return true
                        }
                        // Removing any pending tick first keeps a single ticker chain running.
                        handler.removeCallbacks(ticker)
                        pageJob.element?.cancel()
                        pageJob.element = null
                        RemoteMotion.begin(motion)
                        handler.postDelayed(ticker, 280L)
                    }
                } else if (event.action == KeyEvent.ACTION_DOWN) {
                    // A down on any other key cancels repeating and paging, then passes through.
                    stop()
                }
                return base.dispatchKeyEvent(event)
            }
            // 窗口失焦即停止连发与翻页。🧭
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus) stop()
                base.onWindowFocusChanged(hasFocus)
            }
        }
        // window is non-null here because base was read from it.
        window.callback = wrapped
        // Pausing or stopping the lifecycle halts repeats so no synthetic keys are sent while the
        // page is not in front.
        val paused = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) stop()
        }
        lifecycle.addObserver(paused)
        object : DisposableEffectResult {
            override fun dispose() {
                stop()
                lifecycle.removeObserver(paused)
                // If another wrapper has been installed over this one since, it is left in place
                // rather than removed.
                if (window.callback === wrapped) window.callback = base
            }
        }
    }
}

// Dialog 是独立窗口，这里为它的窗口装上同样的遥控导航。🧭
@Composable
fun AuraDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    paging: Boolean = true,
    backToStart: Boolean = true,
    content: @Composable () -> Unit,
) {
    // 页不活跃时不显示弹窗。🧭
    if (!LocalPageActive.current) return
    // RemoteWindowNavigation composes inside the dialog, so LocalView's parent gives the dialog's
    // own window.
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        RemoteWindowNavigation(paging = paging, backToStart = backToStart)
        // 弹窗内的列表 BACK 折回仅在外层允许且 backToStart 时生效。🧭
        CompositionLocalProvider(LocalListBackToStart provides (LocalListBackToStart.current && backToStart)) {
            WithoutPageFocus { TitleMenuHost { Box(contentAlignment = Alignment.TopStart) { content() } } }
        }
    }
}

/**
 * Takes the same parameters as Material3 AlertDialog. The title lambda is always non-null, so
 * navigation is composed even without a title, with paging left at its default true.
 */
@Composable
fun AuraAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
) = AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        // 借标题槽位为弹窗窗口装上遥控导航（不折回列表起点）。🧭
        title = { RemoteWindowNavigation(backToStart = false); title?.invoke() },
        text = text,
        shape = shape,
        containerColor = containerColor,
        tonalElevation = tonalElevation,
        properties = properties
    )

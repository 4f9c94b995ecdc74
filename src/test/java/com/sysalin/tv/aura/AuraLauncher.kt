package com.sysalin.tv.aura

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host's part of a run: starts AuraActivity under Robolectric, feeds it the steps of a script
 * (file named by -Dlaunch.script, else standard input) and prints the texts on screen after each:
 *   key DPAD_DOWN | hold DPAD_CENTER | type texto | wait 2000 | shot first.png
 * Not matched by Surefire's default includes; start.sh runs it through main().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [StandInTextureView::class, StandInSurfaceView::class, StandInAudioTrack::class])
class AuraLauncher {
    @Test fun launch() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        StandInCodecs.register()
        // Robolectric's native graphics must load on this thread first: a decoder thread loading them aborts the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        // The remote: a D-pad device, whose arrows move focus out of text fields.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(
            InputDeviceBuilder.newBuilder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD).build())
        val controller = Robolectric.buildActivity(AuraActivity::class.java).setup()
        run(controller.get(), (System.getProperty("launch.script")?.let { File(it).readLines() }
            ?: generateSequence { readlnOrNull() }.toList()))
        controller.pause().stop().destroy()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("launch.script", it) }
            com.sysalin.tv.stubs.StubServer.ensureStarted()
            val result = JUnitCore.runClasses(AuraLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        private const val REMOTE = 1
        private var shown: AuraActivity? = null

        /**
         * Lets the main looper and the clock run for [ms], in real time too, so network answers arrive; each step
         * measures and lays out the windows as a device's frames would, so lists show the items that arrived.
         */
        fun idle(ms: Long) {
            var left = ms
            while (left > 0) {
                val step = minOf(left, 10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                shown?.let { roots(it).flatMap(::composeViews).forEach(ViewRootForTest::measureAndLayoutForTest) }
                Thread.sleep(step)
                left -= step
            }
        }

        fun run(activity: AuraActivity, lines: List<String>) {
            shown = activity
            idle(1500)
            screen(activity, "start")
            for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "")
                when (word) {
                    "key" -> press(activity, code(rest), 0)
                    "hold" -> press(activity, code(rest), 800)
                    "type" -> type(activity, rest)
                    "wait" -> idle(rest.toLong())
                    "shot" -> shot(activity, File(rest.ifBlank { "screen.png" }))
                    else -> println("? $line")
                }
                idle(400)
                screen(activity, line)
            }
        }

        private fun code(name: String) = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())

        /** The top window takes the key, as the system hands it to the focused window. */
        private fun press(activity: AuraActivity, code: Int, holdMs: Long) {
            val target = roots(activity).last()
            val down = SystemClock.uptimeMillis()
            // Robolectric's events answer getDevice() with the device set on their shadow, not by their id.
            fun send(action: Int, repeat: Int) = target.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat,
                0, REMOTE, 0, 0, InputDevice.SOURCE_DPAD).also { Shadow.extract<ShadowInputEvent>(it).setDevice(InputDevice.getDevice(REMOTE)) })
            send(KeyEvent.ACTION_DOWN, 0)
            if (holdMs > 0) {
                var repeat = 0
                var held = 0L
                while (held < holdMs) {
                    idle(50); held += 50
                    if (held >= 400) send(KeyEvent.ACTION_DOWN, ++repeat)
                }
            }
            send(KeyEvent.ACTION_UP, 0)
        }

        /** Types into the focused text field, as an on-screen keyboard would. */
        private fun type(activity: AuraActivity, text: String) {
            val field = nodes(activity).firstOrNull {
                it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null
            } ?: return println("(no focused text field)")
            val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + text))
        }

        /** The activity's window and any dialog windows above it, bottom first. */
        fun roots(activity: AuraActivity): List<View> {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
            return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.ifEmpty { listOf(activity.window.decorView) }
        }

        private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun nodes(activity: AuraActivity): List<SemanticsNode> {
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            return roots(activity).flatMap(::composeViews).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        }

        /** The texts on screen, top window last; those of the focused element are marked with "»". */
        fun texts(activity: AuraActivity): List<String> {
            fun walk(node: SemanticsNode, focused: Boolean): List<String> {
                val inFocus = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
                val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    // A switch or checkbox shows as its state.
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[on]" else "[off]" })
                return own.filter { it.isNotBlank() }.map { if (inFocus) "» $it" else it } + node.children.flatMap { walk(it, inFocus) }
            }
            return roots(activity).flatMap(::composeViews).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode, false) }
        }

        private var toastsPrinted = 0

        /** The texts on screen, then the newest toast shown since the last step (the app tells some results only so). */
        private fun screen(activity: AuraActivity, step: String) {
            println("--- after: $step")
            texts(activity).forEach { println("  $it") }
            if (ShadowToast.shownToastCount() > toastsPrinted) {
                toastsPrinted = ShadowToast.shownToastCount()
                println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            }
        }

        fun shot(activity: AuraActivity, out: File) {
            val base = activity.window.decorView
            val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (view in roots(activity)) {
                // A dialog's window stands where its gravity and offsets place it, over the dim it asks for.
                val params = view.layoutParams as? WindowManager.LayoutParams
                val at = Rect()
                if (view !== base && params != null) {
                    Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, base.width, base.height), params.x, params.y, at)
                    if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
                }
                canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); view.draw(canvas); canvas.restore()
            }
            out.absoluteFile.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screen ${bitmap.width}x${bitmap.height} -> ${out.absolutePath})")
        }
    }
}

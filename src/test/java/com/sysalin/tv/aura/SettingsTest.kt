package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** "Ajustes" from the start, with the demo account of the stand-in portal stored as a user left it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: AuraActivity

    @Before fun start() {
        standIns()
        SecureLogin(context).save(1, "demo", "demo1234")
        activity = Robolectric.buildActivity(AuraActivity::class.java).setup().get()
        AuraLauncher.idle(1500)
        click("Ajustes")
    }

    @Test fun turningOffRememberMyAccountRemovesTheStoredAccount() {
        // The switch shows the stored account once it has been read.
        fun switch() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch && SemanticsActions.OnClick in it.config }
        assertTrue(until { switch()?.config?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On })
        click(switch()!!)
        assertTrue(until { SecureLogin(context).read(1) == null })
    }

    @Test fun hidingAFolderTakesItOutOfTheLiveFolders() {
        click("UY | Uruguay")
        // The live folders as the catalog hands them to "TV en vivo".
        val repo = AuraRepository(AuraSession(1, "demo", "demo1234"), context)
        fun live() = runBlocking { repo.categories("live") }.map { it.name }
        assertTrue(until { "UY | Uruguay" !in live() })
        assertTrue("UY | Deportes" in live())
    }

    @Test fun choosingACityShowsItsTemperatureFromTheStandIn() {
        click("Apariencia")
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("monte"))
        click(nodes().first { text(it) == "Buscar ciudad" && SemanticsActions.SetText !in it.config && SemanticsActions.OnClick in it.config })
        click("Montevideo, Uruguay")
        // stubs/data/cities.json gives Montevideo 11–19 °C over the day.
        val reading = Regex("\\d\\d:\\d\\d · Montevideo, Uruguay · (-?\\d+)°C · .+")
        assertTrue(texts().toString(), until { texts().any { reading.matches(it) } })
        val degrees = texts().firstNotNullOf { reading.matchEntire(it) }.groupValues[1].toInt()
        assertTrue("$degrees", degrees in 11..19)
    }

    @Test fun updateCheckReportsTheStandInReleaseThenTheSameVersion() {
        click("Almacenamiento")
        click("Buscar actualización")
        assertTrue(texts().toString(), until { shown("Disponible: 0.175.0-beta") })
        // The package's size and SHA-256 match; the code's own package checks then refuse it.
        click("Descargar")
        assertTrue(until { shown("La descarga no pudo verificarse. Vuelve a intentarlo.") })

        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 175
        click("Buscar actualización")
        assertTrue(until { shown("Ya tienes la versión publicada más reciente.") })
    }

    @Test fun aReportReachesTheStandInOnceWithinFiveMinutes() {
        click("Ayuda")
        click("Reportar un problema")
        assertTrue(until { shown("Reporte recibido") })
        click("Entendido")
        click("Reportar un problema")
        assertTrue(until { shown("Reporte recibido") })

        val installation = context.getSharedPreferences("aura_support_v1", Context.MODE_PRIVATE).getString("installation", null)
        val stored = File("target/stubs/store/reports").listFiles()!!.map { JSONObject(it.readText()) }
            .filter { it.getString("installation") == installation }
        assertEquals(1, stored.size)
        assertEquals("Sin reproducción activa", stored[0].getString("title"))
    }

    /** Merged semantics of every window, so a clickable row carries its label. */
    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        fun roots(view: android.view.View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        return AuraLauncher.roots(activity).flatMap(::roots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    private fun texts() = AuraLauncher.texts(activity)

    private fun shown(label: String) = texts().contains(label)

    /** Lets the app run until [done] holds, for at most 15 s. */
    private fun until(done: () -> Boolean): Boolean {
        repeat(75) { if (done()) return true; AuraLauncher.idle(200) }
        return done()
    }

    private fun clickable(label: String) = nodes().lastOrNull { text(it) == label && SemanticsActions.OnClick in it.config }

    private fun click(label: String) {
        until { clickable(label) != null }
        click(clickable(label) ?: error("no \"$label\" in ${texts()}"))
    }

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action?.invoke()
        AuraLauncher.idle(500)
    }
}

package com.sysalin.tv.aura

import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing in to the portal stand-in through the app's own login and catalog calls. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PortalSignInTest {
    @Before fun server() = StubServer.ensureStarted()

    /** Signs in as the login screen does, then opens a live folder as the catalog loads it. */
    @Test fun signsInAndLoadsACategory() = runBlocking {
        val session = UnifiedAuraLogin.connect(1, "demo", "demo1234")
        val folders = AuraCatalog.categories(session.request(AuraCatalog.action("live", true)))
        val uruguay = folders.first { it.name == "UY | Uruguay" }
        val channels = AuraApiClient.catalog(session.service, session.user, session.password, "live", uruguay.id)
        assertEquals(listOf("Canal 4 HD", "Teledoce HD", "Canal 10 HD"), channels.map { it.title })
        assertTrue(channels.all { it.category == uruguay.id && it.epgId.isNotEmpty() && it.extension == "m3u8" })
    }

    /** A wrong password (over https, service 0) and an expired account get the app's messages. */
    @Test fun refusesWrongPasswordAndInactiveAccount() = runBlocking {
        val wrong = runCatching { UnifiedAuraLogin.connect(0, "demo", "otra") }.exceptionOrNull()
        assertEquals("Usuario o contraseña incorrectos.", wrong?.message)
        val expired = runCatching { UnifiedAuraLogin.connect(1, "vencida", "vencida1") }.exceptionOrNull()
        assertEquals("La cuenta no está activa. Contacta con soporte.", expired?.message)
    }
}

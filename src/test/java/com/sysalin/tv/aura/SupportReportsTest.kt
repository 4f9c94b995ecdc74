package com.sysalin.tv.aura

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportReportsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun reportReachesTheStandInOnceWithinFiveMinutes() {
        standIns()
        val reports = SupportReports(context)
        val session = AuraSession(1, "demo", "secreto")
        val item = AuraCatalog.Item("101", "Canal Uno", "", "m3u8", "1", "live", 0)
        assertTrue(await { reports.report(session, item, "http://service-two.example:2095/live/demo/secreto/101.m3u8 password=secreto") })
        assertTrue(await { reports.report(session, item, "otra vez") })

        val installation = context.getSharedPreferences("aura_support_v1", Context.MODE_PRIVATE).getString("installation", null)
        val stored = File("target/stubs/store/reports").listFiles()!!.map { JSONObject(it.readText()) }
            .filter { it.getString("installation") == installation }
        assertEquals(1, stored.size)
        assertEquals("101", stored[0].getString("item_id"))
        assertEquals("[dirección omitida] password=[omitido]", stored[0].getString("diagnostic"))
    }
}

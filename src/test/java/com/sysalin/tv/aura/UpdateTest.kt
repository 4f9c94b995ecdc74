/*
 * Checks UpdateInfo.parse against manifests built from one valid production base: the base parses
 * with its hash lower-cased, each single out-of-range field must throw IllegalArgumentException,
 * and a preview manifest parses only when read for the preview package.
 */
package com.sysalin.tv.aura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun manifestRules() {
        val sha = "AB".repeat(32)
        // In the map sum later pairs win, so manifest("size" to 0) replaces the base size of 2048
        // and keeps every other field.
        fun manifest(vararg pairs: Pair<String, Any?>) = org.json.JSONObject(
            mapOf<String, Any?>(
                "versionCode" to 175, "versionName" to "0.175.0-beta", "sha256" to sha, "size" to 2048,
                "apkUrl" to "https://aura-player.updates.example/aura-0.175.0-beta.apk",
            ) + pairs
        ).toString()

        val info = UpdateInfo.parse(manifest())
        assertEquals("ab".repeat(32), info.sha256)
        assertEquals(175L, info.versionCode)
        // Production may leave out the version in the file name and the package name.
        UpdateInfo.parse(manifest("apkUrl" to "https://aura-player.updates.example/aura.apk"))
        UpdateInfo.parse(manifest("packageName" to UpdateChannel.PRODUCTION_PACKAGE))

        // Each value sits just past a limit: 2147483648 is Int.MAX_VALUE plus one, 67_108_865 is
        // one byte over 64 MiB, a name of 81 characters, a 31-byte hash, non-hex digits; the URLs
        // add plain http, another host, an explicit port, a query, a percent-escape or a preview
        // file name.
        val rejected = listOf(
            "versionCode" to 0, "versionCode" to 2147483648L, "size" to 0, "size" to 67_108_865,
            "versionName" to " ", "versionName" to "x".repeat(81), "versionName" to "0.175\n",
            "sha256" to "ab".repeat(31), "sha256" to "zz".repeat(32),
            "packageName" to UpdateChannel.PREVIEW_PACKAGE,
            "apkUrl" to "http://aura-player.updates.example/aura-0.175.0-beta.apk",
            "apkUrl" to "https://aura-preview.updates.example/aura-0.175.0-beta.apk",
            "apkUrl" to "https://aura-player.updates.example:443/aura-0.175.0-beta.apk",
            "apkUrl" to "https://aura-player.updates.example/aura-0.175.0-beta.apk?x=1",
            "apkUrl" to "https://aura-player.updates.example/aura%2D0.175.apk",
            "apkUrl" to "https://aura-player.updates.example/aura-preview-0.175.apk",
        )
        for (field in rejected) {
            assertThrows(field.toString(), IllegalArgumentException::class.java) { UpdateInfo.parse(manifest(field)) }
        }

        // Preview channels name the package and the channel, and always carry a version.
        val preview = manifest(
            "apkUrl" to "https://aura-preview.updates.example/aura-preview-0.175.apk",
            "packageName" to UpdateChannel.PREVIEW_PACKAGE, "channel" to "preview",
        )
        UpdateInfo.parse(preview, UpdateChannel.PREVIEW_PACKAGE)
        for (field in listOf(
            "channel" to "stable", "packageName" to "",
            "apkUrl" to "https://aura-preview.updates.example/aura-preview.apk",
        )) {
            // put overrides one key of the valid preview manifest, so each case fails on that
            // field alone.
            val json = org.json.JSONObject(preview).put(field.first, field.second).toString()
            assertThrows(field.toString(), IllegalArgumentException::class.java) {
                UpdateInfo.parse(json, UpdateChannel.PREVIEW_PACKAGE)
            }
        }
        // The base that parsed at the top is refused here only because of the expected package
        // passed as the second argument.
        assertThrows(IllegalArgumentException::class.java) { UpdateInfo.parse(manifest(), "com.example.other") }
    }
}

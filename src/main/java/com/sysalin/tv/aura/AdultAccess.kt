/*
 * Gates Live items classified as adult behind a PIN stored only as a salted PBKDF2-SHA256 hash in
 * private preferences. register records an account's adult category ids both in memory and in
 * preferences; requires checks an item against them or its title, and allowed also checks the
 * unlock deadline. enter sets the PIN on first use and verifies it afterwards, while lock clears
 * the unlock. initialize must run before register or requires, since they read the stored
 * application context.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Keeps adult-classified Live streams behind a salted PBKDF2 adult-PIN boundary. */
internal object AdultAccess {
    private lateinit var app: Context
    private val categories = ConcurrentHashMap<String, Set<String>>()
    /**
     * Both deadlines are elapsedRealtime milliseconds, where zero means locked and not blocked;
     * failures counts consecutive wrong PINs.
     */
    private var until = 0L; private var blockedUntil = 0L; private var failures = 0

    fun initialize(c: Context) { app = c.applicationContext }
    private fun key(s: AuraSession) = "${s.service}:${s.user}"

    fun register(s: AuraSession, rows: List<AuraCatalog.Category>) {
        val stored = rows.filter { LiveFolderPolicy.adult(it.name) }.map { it.id }.toSet()
        categories[key(s)] = stored; prefs(app).edit().putStringSet("categories:${key(s)}", stored).apply()
    }
    /**
     * Loads from preferences when the account is not cached in memory, for example after a process
     * restart.
     */
    fun requires(s: AuraSession, t: AuraCatalog.Item) = t.type == "live" && (
        t.category in categories.getOrPut(key(s)) { prefs(app).getStringSet("categories:${key(s)}", emptySet()).orEmpty().toSet() } ||
            LiveFolderPolicy.adult(t.title)
        )
    fun allowed(s: AuraSession, t: AuraCatalog.Item) = !requires(s, t) || android.os.SystemClock.elapsedRealtime() < until
    fun lock() { until = 0L }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("aura_adult_lock_v1", Context.MODE_PRIVATE)
    fun configured(c: Context) = prefs(c).contains("hash")
    private fun hash(pin: String, salt: ByteArray) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded

    fun enter(c: Context, pin: String): Boolean {
        // Rejects anything while blocked, and any PIN that is not 4 to 8 digits.
        if (android.os.SystemClock.elapsedRealtime() < blockedUntil || !pin.matches(Regex("[0-9]{4,8}"))) return false
        val p = prefs(c)
        // The first entry makes a random 16-byte salt and stores it with the hash, so that PIN
        // becomes the configured one.
        val salt = if (configured(c)) p.getString("salt", "")!!.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
        else ByteArray(16).also { SecureRandom().nextBytes(it) }
        val derived = hash(pin, salt)
        if (configured(c)) {
            if (!MessageDigest.isEqual(derived, p.getString("hash", "")!!.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) })) {
                // The fifth wrong PIN in a row starts a 30-second block and resets the count.
                if (++failures >= 5) { blockedUntil = android.os.SystemClock.elapsedRealtime() + 30_000; failures = 0 }
                return false
            }
        } else if (!p.edit()
                .putString("salt", android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP))
                .putString("hash", android.util.Base64.encodeToString(derived, android.util.Base64.NO_WRAP))
                .commit()
        ) return false
        // Long.MAX_VALUE keeps the unlock until lock() runs; this state is shared by every
        // account.
        failures = 0; blockedUntil = 0; until = Long.MAX_VALUE; return true
    }
}

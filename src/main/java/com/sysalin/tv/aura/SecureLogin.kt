package com.sysalin.tv.aura

import android.content.Context
import org.json.JSONObject

/**
 * The stored accounts: one row {service, user, password} per service, and the service last
 * selected, in the app's private preferences.
 */
class SecureLogin(context: Context) {
    private val prefs = context.getSharedPreferences("aura_secure_login", Context.MODE_PRIVATE)

    /** The selected account's row, or an empty object when none is stored. */
    fun read(): JSONObject = read(prefs.getInt("selected", -1)) ?: JSONObject()

    fun read(service: Int): JSONObject? = prefs.getString("account:$service", null)?.let(::JSONObject)

    /** Stores the account and makes it the one opened at the next start. */
    fun save(service: Int, user: String, password: String) {
        val row = JSONObject().put("service", service).put("user", user).put("password", password)
        prefs.edit().putString("account:$service", row.toString()).putInt("selected", service).commit()
    }

    fun remove(service: Int) {
        prefs.edit().remove("account:$service").commit()
    }

    fun select(service: Int) {
        prefs.edit().putInt("selected", service).commit()
    }
}

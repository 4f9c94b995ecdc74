/*
 * Returns the login data read from secure storage as a JSON object.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal suspend fun credentials(secure: SecureLogin): JSONObject = secure.read()

/*
 * Pairs an optional API key with optional visitor data; either may be null.
 */
package com.sysalin.tv.aura.trailer

internal data class WatchConfig(val apiKey: String?, val visitorData: String?)

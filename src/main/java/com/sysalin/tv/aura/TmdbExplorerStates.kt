/*
 * Holds one-line readers and writers for Compose state cells, and one function built on them that
 * starts an explorer request. That function bumps an int counter and then publishes a triple of
 * mode, value and the new count. The write must come before the read-back so the triple carries
 * the incremented number. Because each request carries a fresh count, two requests with the same
 * mode and value still give unequal triples.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small readers and writers for the Compose state cells used by the TMDb explorer content.
private fun readFlag4(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * A write here is a snapshot state change, which readers observing this cell can pick up.
 */
private fun writeFlag5(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Returns null when the cell holds no JSON object, so callers must handle that case.
 */
private fun readJson7(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun readJson10(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun readFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag14(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Reads intValue directly, so the count is never boxed as it would be in a MutableState<Int>.
 */
private fun readCounter16(state: MutableIntState): Int {
    return state.intValue
}

private fun readJson19(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun readText24(state: MutableState<String>): String {
    return state.value
}

internal fun readText27(state: MutableState<String>): String {
    return state.value
}

private fun readPairList30(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> {
    return state.value
}

private fun readPair33(state: MutableState<Pair<String, String>>): Pair<String, String> {
    return state.value
}

private fun readFlag36(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag37(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readText39(state: MutableState<String>): String {
    return state.value
}

internal fun readText42(state: MutableState<String>): String {
    return state.value
}

internal fun readText45(state: MutableState<String>): String {
    return state.value
}

internal fun readCounter48(state: MutableIntState): Int {
    return state.intValue
}

private fun readText51(state: MutableState<String>): String {
    return state.value
}

private fun readText54(state: MutableState<String>): String {
    return state.value
}

private fun readPersonList57(state: MutableState<List<DiscoveryPerson>>): List<DiscoveryPerson> {
    return state.value
}

private fun readPerson60(state: MutableState<DiscoveryPerson>): DiscoveryPerson {
    return state.value
}

internal fun readJsonList63(state: MutableState<List<JSONObject>>): List<JSONObject> {
    return state.value
}

private fun readJson66(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun readItemList69(state: MutableState<List<AuraCatalog.Item>>): List<AuraCatalog.Item> {
    return state.value
}

internal fun readFlag72(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag73(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun readText75(state: MutableState<String>): String {
    return state.value
}

internal fun readFlag78(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag79(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun readFlag81(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag82(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun readFlag84(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag85(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun readCounter87(state: MutableIntState): Int {
    return state.intValue
}

private fun readCounter90(state: MutableIntState): Int {
    return state.intValue
}

/**
 * This is the only flag writer visible outside this file; the other writers are private.
 */
internal fun tmdbExplorerContentSetFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Holds null until a request is first published; after startTmdbExplorerContent it holds the mode,
 * the value and the count.
 */
private fun readTriple93(state: MutableState<Triple<String, Int, Int>?>): Triple<String, Int, Int>? {
    return state.value
}

/**
 * No bound is applied, so a count at Int.MAX_VALUE plus one wraps to Int.MIN_VALUE under Kotlin
 * integer arithmetic.
 */
private fun writeCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

/**
 * Takes a non-null triple, so this path can publish a request but never clear the cell back to
 * null.
 */
private fun writeRequest(state: MutableState<Triple<String, Int, Int>?>, request: Triple<String, Int, Int>) {
    state.value = request
}

private fun readCount(state: MutableIntState): Int {
    return state.intValue
}

private fun readFlag99(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Starts a TMDb explorer request by bumping the request counter and publishing a new request
 * triple of mode, value and the bumped count.
 */
internal fun startTmdbExplorerContent(
    nonce: MutableIntState,
    requestState: MutableState<Triple<String, Int, Int>?>,
    mode: String,
    value: Int,
) {
    // Increments first; for example, a nonce of 4 becomes 5.
    writeCount(nonce, readCount(nonce) + 1)
    // Reads the counter back after the write, so the example publishes (mode, value, 5); reading
    // it before the increment would reuse 4 and could repeat the previous triple.
    writeRequest(requestState, Triple(mode, value, readCount(nonce)))
}

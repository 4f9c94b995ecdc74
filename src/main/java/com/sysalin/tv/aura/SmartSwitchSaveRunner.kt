/*
 * Runs the backup save on the IO dispatcher and closes on success. Any other exception sets the
 * error message, and busy is cleared in every case.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SmartSwitchSaveRunner(
    private val close: () -> Unit,
    private val store: SmartSwitchStore,
    private val source: AuraSession,
    private val item: AuraCatalog.Item,
    private val account: AuraSession,
    private val channel: AuraCatalog.Item,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(){
        try { withContext(Dispatchers.IO) {
         // close runs only after the save returns without throwing, back on the caller's context.
         SmartSwitchSaveAction(store, source, item, account, channel).invoke() }; close() }
        catch (e: CancellationException) { throw e }
        catch (_: Exception) { message.value = "No se pudo guardar el respaldo." }
        finally { busy.value = false }
    }
}

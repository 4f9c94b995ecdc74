/*
 * Saves an enabled or disabled preference off the main thread and mirrors it into remembered only
 * after the save succeeds. A failed save shows a toast, and the saving flag is cleared in every
 * case.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePreference(
    enabled: Boolean,
    context: Context,
    secure: SecureLogin,
    repo: AuraRepository,
    remembered: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        // Storage work runs on the IO dispatcher, and execution resumes on the caller's context
        // afterwards.
        withContext(Dispatchers.IO) {
            saveEnabledPreference(enabled, secure, repo)
        }
        // Skipped when the save throws, so remembered keeps its previous value.
        remembered.value = enabled
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        Toast.makeText(context, "Could not save this preference.", Toast.LENGTH_LONG).show()
    } finally {
        saving.value = false
    }
}

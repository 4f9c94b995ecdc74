package com.sysalin.tv.aura

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException

suspend fun refreshLiveAndNotify(repo: AuraRepository, context: Context) {
    try {
        repo.refreshLive()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures still fall through to show the repository's refresh message
    }
    Toast.makeText(context, AuraLanguage.text(repo.refreshMessage), Toast.LENGTH_LONG).show()
}

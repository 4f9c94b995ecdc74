/*
 * Runs a preview-only AuraEngine beside the original engine, with PreviewOwnership given callbacks
 * that suspend and resume the original and stop the preview. engine and service are Compose state,
 * so readers recompose when a preview starts or closes.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SmartPreview(
    private val context: Context,
    private val original: AuraEngine
) {
    var engine by mutableStateOf<AuraEngine?>(null)
        private set
    var service by mutableIntStateOf(-1)
        private set
    private var key = ""
    private val ownership = PreviewOwnership(original::suspendPlayback, { engine?.stop() }, original::resume)

    fun begin() = ownership.begin()

    fun show(session: AuraSession, item: AuraCatalog.Item) {
        if (ownership.isClosed) return
        begin()
        service = session.service
        // The engine is reused while service, user and password match; the same session and item
        // id makes show a no-op.
        val nextKey = "${session.service}:${session.user}:${session.password}"
        if (key == nextKey && engine?.current?.id == item.id) return
        ownership.play {
            if (key != nextKey || engine == null) {
                engine = AuraEngine(context, session, AuraLibrary(context, session), previewOnly = true)
                key = nextKey
            }
            engine?.play(item, listOf(item))
        }
    }

    fun pause() = engine?.suspendPlayback() ?: Unit
    fun resume() {
        if (ownership.isClosed.not()) engine?.resume()
    }

    /**
     * engine is cleared after ownership closes, so later pause or resume calls do nothing.
     */
    fun close(restore: Boolean) {
        ownership.close(restore)
        engine = null
    }
}

/*
 * Opens a photo's source address with any app that handles a view intent, as a no-argument click
 * callback.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class PhotoSourceClickAction(private val scope: ColumnScope, private val context: Context, private val photo: CountryPhoto) : () -> Unit {
    /**
     * The new-task flag lets a non-activity context start it, and runCatching silently drops
     * failures such as no matching app.
     */
    override fun invoke() { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(photo.source)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
}

/*
 * Click action that writes its fixed integer value into the shared rating int state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState

private class SetRatingAction(
    private val value: Int,
    private val rating: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        rating.intValue = value
    }
}

/*
 * Runs beforeProfile first, then asks the library to select the profile with the stored id.
 */
package com.sysalin.tv.aura

internal class SelectProfileAction(
    private val beforeProfile: () -> Unit,
    private val library: AuraLibrary,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        beforeProfile()
        library.selectProfile(id)
    }
}

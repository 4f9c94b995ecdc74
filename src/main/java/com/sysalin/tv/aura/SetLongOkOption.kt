/*
 * A no-argument action that stores its id as the library's "long_ok" option.
 */
package com.sysalin.tv.aura

private class SetLongOkOption(
    private val library: AuraLibrary,
    private val id: String,
) : () -> Unit {
    override fun invoke() = library.setOption("long_ok", id)
}

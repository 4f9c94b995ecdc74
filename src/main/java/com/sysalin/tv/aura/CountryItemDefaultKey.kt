/*
 * Key callback that returns null for every item passed to it.
 */
package com.sysalin.tv.aura

private object CountryItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
    return null
}

}

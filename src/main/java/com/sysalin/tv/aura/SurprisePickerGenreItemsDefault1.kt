/*
 * A function that ignores its argument and always returns null.
 */
package com.sysalin.tv.aura

object SurprisePickerGenreItemsDefault1 : Function1<Any?, Any?> { override fun invoke(p1: Any?): Any? = null }

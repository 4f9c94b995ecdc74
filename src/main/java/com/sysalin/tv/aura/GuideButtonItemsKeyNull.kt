/*
 * A function that ignores its argument and always returns null.
 */
package com.sysalin.tv.aura

object GuideButtonItemsKeyNull : (Any) -> Any? by ({ null })

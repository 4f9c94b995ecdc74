/*
 * Content-type function that gives every item a null content type.
 */
package com.sysalin.tv.aura

internal data object PlayerToolsNoContentType : Function1<AuraCatalog.Item, Any?> {
  override fun invoke(p1: AuraCatalog.Item): Any? {
    return null
  }
}

/*
 * Turns a per-item content-type function into an index-based one over a fixed list.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

class GuideButtonItemsContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? by ({ contentType(items[it]) })

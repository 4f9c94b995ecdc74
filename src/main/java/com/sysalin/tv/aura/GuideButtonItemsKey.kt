/*
 * Turns a per-item key function into an index-based one over a fixed list.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

class GuideButtonItemsKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any by ({ key(items[it]) })

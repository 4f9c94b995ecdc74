package com.sysalin.tv.aura

import kotlin.ranges.coerceIn

object RemotePageTarget {
    private var owner:Any?=null
    private var read:(()->Int)?=null
    /**
     * A later token takes ownership; only the current owner's deactivation clears it.
     */
    fun focus(token:Any,active:Boolean,steps:()->Int){
        if(active){owner=token;read=steps}
        else if(owner===token){owner=null;read=null}
    }
    fun steps():Int=(read?.invoke()?:RemoteRepeatPolicy.pageSteps()).coerceIn(1,20)
}

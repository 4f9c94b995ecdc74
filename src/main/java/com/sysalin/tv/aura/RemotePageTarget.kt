package com.sysalin.tv.aura

import androidx.compose.runtime.State
import kotlin.ranges.coerceIn

object RemotePageTarget {
    private var owner:Any?=null
    private var ownerSteps:(()->Int)?=null
    /**
     * A later token takes ownership; only the current owner's deactivation clears it.
     */
    fun focus(token:Any,active:Boolean,steps:()->Int){
        if(active){owner=token;ownerSteps=steps}
        else if(owner===token){owner=null;ownerSteps=null}
    }
    /** A list leaving the composition gives up the target if it still holds it. */
    fun dispose(token:Any,steps:State<()->Int>)=focus(token,false,steps.value)
    fun steps():Int=(ownerSteps?.invoke()?:RemoteRepeatPolicy.pageSteps()).coerceIn(1,20)
}

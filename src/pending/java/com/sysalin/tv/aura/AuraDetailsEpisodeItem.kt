package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.SingletonAsyncImageKt

import org.json.JSONObject

// Row content for one episode in the details screen: thumbnail with label and progress, then title, duration and plot.
class AuraDetailsEpisodeItem(private val items: List<AuraCatalog.Item>, private val info: Map<String, JSONObject>, private val epTarget: AuraCatalog.Item?, private val episodeFocus: FocusRequester, private val selected: MutableState<AuraCatalog.Item?>, private val play: (AuraCatalog.Item, List<AuraCatalog.Item>, Boolean) -> Unit, private val sequence: List<AuraCatalog.Item>, private val background: String, private val chosen: String, private val library: AuraLibrary) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Renders the row at index from items, using the info entry stored under that item's id.
     */
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var changed2: Int = changed
        // When the caller has not already reported whether lazyItemScope changed, compare it here:
        // 4 marks it changed, 2 marks it the same.
        if ((changed and 6) == 0) {
            changed2 = (changed or (if (composer.changed((lazyItemScope as Any?))) 4 else 2))
        }
        // Same check for index: 32 marks it changed, 16 marks it the same.
        if ((changed and 48) == 0) {
            changed2 = (changed2 or (if (composer.changed(index)) 32 else 16))
        }
        val changed3: Int = changed2
        // Skips the whole body, keeping the previous output, only when both arguments are reported
        // unchanged and no forced recomposition is flagged.
        if (composer.shouldExecute(((changed3 and 147) != 146), (changed3 and 1))) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, changed3, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val item: AuraCatalog.Item = items.get(index)
            composer.startReplaceGroup(32780683)
            ComposerKt.sourceInformation(composer, "CN(i,e)*1003@114141L31,1005@114344L20,1005@114491L38,1005@114224L1229:AuraActivity.kt#ryjnhl")
            // A missing entry leaves obj and infoJson null. The row then shows the show
            // background, a 1-based index as the episode number, no duration line and an empty
            // plot.
            val obj: JSONObject? = info.get(item.id)
            val infoJson: JSONObject? = obj?.optJSONObject("info")
            ComposerKt.sourceInformationMarkerStart(composer, -1384414960, "CC(remember):AuraActivity.kt#9igjgp")
            // Focus flag starts false and survives recomposition, so the border follows focus
            // without a restart.
            var rememberedState: Any? = composer.rememberedValue()
            if (rememberedState === Composer.Companion.getEmpty()) {
                rememberedState = mutableStateOf(false)
                composer.updateRememberedValue(rememberedState)
            }
            @Suppress("UNCHECKED_CAST")
            val mutableState: MutableState<Boolean> = rememberedState as MutableState<Boolean>
            ComposerKt.sourceInformationMarkerEnd(composer)
            val roundedCornerShape: RoundedCornerShape = RoundedCornerShapeKt.RoundedCornerShape(9.dp)
            var autoSize: Modifier = Modifier.Companion
            // Only the row matching epTarget gets episodeFocus attached, so requesting that focus
            // lands on this episode. Every other row has no requester.
            if (item.id == epTarget?.id) {
                autoSize = Modifier.Companion.focusRequester(episodeFocus)
            }
            // The clip comes before border, background and clickable, so all of them follow the
            // 9dp rounded shape.
            val then: Modifier = autoSize.fillMaxWidth().clip(roundedCornerShape)
            ComposerKt.sourceInformationMarkerStart(composer, -1384408475, "CC(remember):AuraActivity.kt#9igjgp")
            var rememberedFocusHandler: Any? = composer.rememberedValue()
            if (rememberedFocusHandler === Composer.Companion.getEmpty()) {
                // Created once per row. It only writes the flag, so it never needs to capture new
                // values.
                rememberedFocusHandler = { focusState: FocusState -> mutableState.value = focusState.isFocused }
                composer.updateRememberedValue(rememberedFocusHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val function1: (FocusState) -> Unit = rememberedFocusHandler as (FocusState) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            val onFocusChanged: Modifier = then.onFocusChanged(function1)
            // Focused episodes get a white border
            val width: Dp = if (mutableState.value) 2.dp else 0.dp
            val color: Color = if (mutableState.value) Color.Companion.getWhite() else Color.Companion.getTransparent()
            // Background is black at 48% alpha behind the whole row.
            var modifierMaterialize: Modifier = onFocusChanged.border(width, color, roundedCornerShape).background(Color.Companion.getBlack().copy(0.48f))
            ComposerKt.sourceInformationMarkerStart(composer, -1384403753, "CC(remember):AuraActivity.kt#9igjgp")
            // The click lambda is rebuilt when selected, item, play or sequence changes, so a
            // click never uses stale values.
            val zChanged: Boolean = composer.changed(selected) or composer.changedInstance(item) or composer.changed(play) or composer.changedInstance(sequence)
            var rememberedClick: Any? = composer.rememberedValue()
            if (zChanged || rememberedClick === Composer.Companion.getEmpty()) {
                // selected is updated before play runs, so the selection is already set when
                // playback starts. The false argument is passed every time from this row.
                rememberedClick = {
                    selected.value = item
                    play(item, sequence, false)
                }
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function0: () -> Unit = rememberedClick as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Padding comes after clickable, so the 7dp inset stays inside both the tap area and
            // the border.
            val padding: Modifier = modifierMaterialize.clickable(onClick = function0).padding(7.dp)
            val spacedBy: Arrangement.HorizontalOrVertical = Arrangement.INSTANCE.spacedBy(8.dp)
            ComposerKt.sourceInformationMarkerStart(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            val modifierRowMeasurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(spacedBy, Alignment.Companion.getTop(), composer, 6)
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val compositeKeyHashCode: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
            modifierMaterialize = ComposedModifierKt.materializeModifier(composer, padding)
            val constructor: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp")
            // The node is built for the UI applier. Any other applier fails here.
            if (composer.getApplier() !is Applier) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // A new node is made on first insertion; on later passes the existing node is reused
            // and only its properties are updated.
            if (composer.getInserting()) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val composerConstructor_impl: Composer = Updater.constructor_impl(composer)
            Updater.set_impl_2(composerConstructor_impl, modifierRowMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(composerConstructor_impl, currentCompositionLocalMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            Updater.set_impl_2(composerConstructor_impl, compositeKeyHashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
            Updater.reconcile_impl(composerConstructor_impl, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(composerConstructor_impl, modifierMaterialize, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScopeInstance: RowScopeInstance = RowScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, -55986033, "C1006@114604L646,1011@115260L183:AuraActivity.kt#ryjnhl")
            // A 128dp width at 16:9 gives a 72dp tall thumbnail.
            val autoSize3: Modifier = Modifier.Companion.width(128.dp).aspectRatio(1.7777778f)
            val topStart: Alignment = Alignment.Companion.getTopStart()
            ComposerKt.sourceInformationMarkerStart(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            val bcMaybeCachedBoxMeasurePolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val compositeKeyHashCode2: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap2: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
            val modifierMaterialize2: Modifier = ComposedModifierKt.materializeModifier(composer, autoSize3)
            val constructor2: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp")
            if (composer.getApplier() !is Applier) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(constructor2)
            } else {
                composer.useNode()
            }
            val composerConstructor_impl2: Composer = Updater.constructor_impl(composer)
            Updater.set_impl_2(composerConstructor_impl2, bcMaybeCachedBoxMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(composerConstructor_impl2, currentCompositionLocalMap2, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            Updater.set_impl_2(composerConstructor_impl2, compositeKeyHashCode2, ComposeUiNode.Companion.getSetCompositeKeyHash())
            Updater.reconcile_impl(composerConstructor_impl2, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(composerConstructor_impl2, modifierMaterialize2, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            val boxScopeInstance: BoxScopeInstance = BoxScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, 193115932, "C1007@114663L137,1008@114811L206:AuraActivity.kt#ryjnhl")
            // Episode still, falling back to the show background
            val image: String = infoJson?.let { AuraDataKt.clean(it, "movie_image") }?.takeUnless { it.isBlank() } ?: background
            SingletonAsyncImageKt.AsyncImage_10Xjiaw(image, null, Modifier.Companion.fillMaxSize(), null, null, null, ContentScale.Companion.getCrop(), 0.0f, null, 0, false, composer, 1573296, 0, 1976)
            val season: String = chosen
            // optString gives an empty string for a missing key, which counts as blank. For
            // example, index 0 becomes "1".
            val episodeNumber: String = obj?.optString("episode_num")?.takeUnless { it.isBlank() } ?: (index + 1).toString()
            // For example, chosen "2" and episode_num "5" give "T2 · E5". The season comes from
            // chosen, not from the item.
            val label: String = "T" + season + " · E" + episodeNumber
            // The label sits at the bottom-left over a black strip at 72% alpha.
            val labelModifier: Modifier = boxScopeInstance.align(Modifier.Companion, Alignment.Companion.getBottomStart()).background(Color.Companion.getBlack().copy(0.72f)).padding(3.dp)
            AuraActivityKt.Txt_TgFrcIs(label, 11, 0L, true, 0, labelModifier, false, composer, 3120, 84)
            val duration: Long = library.duration(item)
            // The progress bar appears only for a positive duration. That also keeps the division
            // below from using zero.
            if (duration > 0L) {
                // Each branch uses its own group key, so remembered slots stay aligned when the
                // duration crosses zero.
                composer.startReplaceGroup(976073209)
                ComposerKt.sourceInformation(composer, "1009@115094L51,1009@115061L178")
                ComposerKt.sourceInformationMarkerStart(composer, 976074138, "CC(remember):AuraActivity.kt#9igjgp")
                // The lambda is rebuilt when library, item or duration changes, so it never
                // divides by an old duration.
                val zChanged2: Boolean = composer.changedInstance(library) or composer.changedInstance(item) or composer.changed(duration)
                var rememberedProgress: Any? = composer.rememberedValue()
                if (zChanged2 || rememberedProgress === Composer.Companion.getEmpty()) {
                    // The position is read each time the indicator asks for progress, so it can
                    // move without recomposing. For example, 1800 of 3600 gives 0.5.
                    rememberedProgress = { library.position(item).toFloat() / duration.toFloat() }
                    composer.updateRememberedValue(rememberedProgress)
                }
                @Suppress("UNCHECKED_CAST")
                val progress: () -> Float = rememberedProgress as () -> Float
                ComposerKt.sourceInformationMarkerEnd(composer)
                ProgressIndicatorKt.LinearProgressIndicator_GJbTh5U(progress, boxScopeInstance.align(Modifier.Companion, Alignment.Companion.getBottomCenter()).fillMaxWidth().height(2.dp), AuraBrandUiKt.getAuraYellow(), 0L, 0, 0.0f, null, composer, 384, 120)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(193669467)
                composer.endReplaceGroup()
            }
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Closes the thumbnail Box node. Each end call must match its start in order.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            val modifier: Modifier = Modifier.Companion
            val top: Arrangement.Vertical = Arrangement.INSTANCE.getTop()
            val start: Alignment.Horizontal = Alignment.Companion.getStart()
            val modifierColumnMeasurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val compositeKeyHashCode3: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap3: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
            val modifierMaterialize3: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor3: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp")
            if (composer.getApplier() !is Applier) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(constructor3)
            } else {
                composer.useNode()
            }
            val composerConstructor_impl3: Composer = Updater.constructor_impl(composer)
            Updater.set_impl_2(composerConstructor_impl3, modifierColumnMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(composerConstructor_impl3, currentCompositionLocalMap3, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            Updater.set_impl_2(composerConstructor_impl3, compositeKeyHashCode3, ComposeUiNode.Companion.getSetCompositeKeyHash())
            Updater.reconcile_impl(composerConstructor_impl3, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(composerConstructor_impl3, modifierMaterialize3, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScopeInstance: ColumnScopeInstance = ColumnScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, 2078663773, "C1011@115267L53,1011@115396L46:AuraActivity.kt#ryjnhl")
            // Shows the part of the title after the first " · ". A title without that separator is
            // shown whole.
            AuraActivityKt.Txt_TgFrcIs(item.title.substringAfter(" · "), 15, 0L, true, 2, null, false, composer, 27696, 100)
            // The duration line is left out when the info, the key or the text is missing, or the
            // text is blank.
            val durationText: String? = infoJson?.let { AuraDataKt.clean(it, "duration") }?.takeUnless { it.isBlank() }
            // An empty group keeps the slot layout the same whether or not the duration line is
            // shown.
            if (durationText == null) {
                composer.startReplaceGroup(2078765141)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(2078765142)
                ComposerKt.sourceInformation(composer, "*1011@115378L16")
                AuraActivityKt.Txt_TgFrcIs(durationText, 10, AuraActivityKt.Muted, false, 0, null, false, composer, 432, 120)
                composer.endReplaceGroup()
            }
            // A missing info object gives an empty plot, so the text element is always present.
            AuraActivityKt.Txt_TgFrcIs(infoJson?.let { AuraDataKt.clean(it, "plot") } ?: "", 11, 0L, false, 3, null, false, composer, 24624, 108)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Closes the text Column node.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Closes the outer Row node opened for the whole episode row.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Nothing changed, so the output from the last pass stays in place.
            composer.skipToGroupEnd()
        }
    }
}

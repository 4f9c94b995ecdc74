/*
 * Draws one candidate cell in a lazy list: a chip for items[index], then a programme summary line
 * and a relation label line, both taken from the search index. Focus and click handling go to
 * listener objects remembered per item, and these write into the MutableState holders the caller
 * passes in. When indexState holds null, both text lines show empty strings.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/** Candidate cell: focusing the chip requests a preview, clicking it confirms the switch. */
@Composable
fun LazyItemScope.SmartSwitchItemContent(
    items: List<AuraCatalog.Item>,
    outerItem: AuraCatalog.Item,
    targetSessionState: MutableState<Int>,
    previewRequestState: MutableState<DeferredPreviewRequest?>,
    selectedState: MutableState<Int>,
    confirmedState: MutableState<AuraCatalog.Item?>,
    indexState: MutableState<ChannelSearchIndex?>,
    sourceProgrammeState: MutableState<EpgProgramme?>,
    programmeHintsState: MutableState<Map<String, String>>,
    index: Int,
) {
  // Throws if index is outside items, so the caller must pass a valid position.
  val item = items[index]
  Column(
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
  ) {
    Chip(
        text = item.title,
        modifier =
            Modifier.fillMaxWidth()
                .onFocusChanged(
                    remember(item) {
                      // Keyed only on item, so the state holders captured here are the ones from
                      // the first composition for that item.
                      ChipFocusListener(
                          targetSessionState = targetSessionState,
                          item = item,
                          previewRequestState = previewRequestState,
                      )
                    },
                ),
        onClick =
            remember(item) {
              // Uses the same item-only keying as the focus listener, and also captures the
              // selection and confirmation holders.
              ChipClickAction(
                  item = item,
                  selectedState = selectedState,
                  confirmedState = confirmedState,
                  targetSessionState = targetSessionState,
                  previewRequestState = previewRequestState,
              )
            },
    )
    // orEmpty turns a missing index into an empty string rather than hiding the line.
    val programmeSummary = indexState.value?.describe(item).orEmpty()
    Txt(
        programmeSummary,
        10,
    )
    // Reading sourceProgrammeState and programmeHintsState here makes a change to either one
    // recompose this label.
    val relationLabel = indexState.value?.suggestionLabel(
        item = item,
        sourceChannelName = outerItem.title,
        sourceProgramme = sourceProgrammeState.value,
        targetAiringLabels = programmeHintsState.value,
    ).orEmpty()
    Txt(
        relationLabel,
        9,
        maxLines = 2,
    )
  }
}

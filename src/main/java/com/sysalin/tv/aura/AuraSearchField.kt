/*
 * Shows a focusable search box with the current value, or the title when the value is blank;
 * clicking it copies the value into a local draft and opens a compact window to edit that draft.
 * Only the Buscar button passes the draft through SearchTextPolicy.commit to the caller's commit;
 * Cancelar, Back and the window's own close all discard it. onEditing gets true when the window
 * opens and false from every close path. Focus moves to the input two frames after opening and
 * back to the box one frame after closing.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Campo de búsqueda de Aura que abre una ventana compacta para escribir.
 * Al cerrar, el foco vuelve al campo.
 */
@Composable
fun AuraSearchField(
    value: String,
    commit: (String) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onEditing: (Boolean) -> Unit = {}
) {
    var modalOpen by remember { mutableStateOf(false) }
    // The draft is kept apart from value, so typing never reaches the caller until Buscar is
    // pressed.
    var draft by remember { mutableStateOf("") }
    var isFocused by remember { mutableStateOf(false) }
    val holderFocus = remember { FocusRequester() }
    val inputFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()

    // Every way of leaving the window goes through here, so the keyboard is hidden, the window is
    // closed and onEditing(false) is sent on each exit.
    fun close(save: Boolean) {
        // save is true only from the Buscar button.
        if (save) commit(SearchTextPolicy.commit(draft))
        keyboardController?.hide()
        modalOpen = false
        onEditing(false)
        // The focus request waits one frame so the closing window has a chance to leave first;
        // runCatching drops the exception requestFocus throws when the box's requester is not
        // attached.
        coroutineScope.launch {
            withFrameNanos {}
            runCatching { holderFocus.requestFocus() }
        }
    }

    val shape = RoundedCornerShape(10.dp)
    // The border goes from 1dp at 55% white to 2dp at full white while the box holds focus.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .focusRequester(holderFocus)
            .onFocusChanged { isFocused = it.isFocused }
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.65f))
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = Color.White.copy(alpha = if (isFocused) 1f else 0.55f),
                shape = shape
            )
            .auraFocusLight()
            .clickable(enabled = enabled) {
                // The draft is reset from value on every open, so unsaved edits from an earlier
                // cancelled session are dropped.
                draft = value
                modalOpen = true
                onEditing(true)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Lupa dibujada: círculo y mango en diagonal
            Canvas(modifier = Modifier.size(18.dp)) {
                // With an 18dp canvas the ring has a radius of about 5.6dp centred at 7.2dp, and
                // the handle runs from 11.7dp to 16.9dp, starting just past the ring's edge at
                // about 11.1dp.
                drawCircle(
                    color = Color.White,
                    radius = size.width * 0.31f,
                    center = Offset(size.width * 0.4f, size.height * 0.4f),
                    style = Stroke(width = 1.6.dp.toPx())
                )
                drawLine(
                    color = Color.White,
                    start = Offset(size.width * 0.65f, size.height * 0.65f),
                    end = Offset(size.width * 0.94f, size.height * 0.94f),
                    strokeWidth = 1.6.dp.toPx()
                )
            }
            // A value made only of spaces counts as blank and shows the title.
            Txt(
                value.takeIf { it.isNotBlank() } ?: title,
                12,
                Color.White,
                maxLines = 1,
                localizeNumbers = false
            )
        }
    }

    if (modalOpen) {
        // The window's own close path discards the draft, like Cancelar.
        CompactActionWindow(title = title, close = { close(save = false) }) {
            // Back is intercepted only while the window is composed and also discards the draft.
            BackHandler { close(save = false) }
            // Keyed on Unit, this runs again each time the window re-enters composition; it waits
            // two frames before asking the input for focus.
            LaunchedEffect(Unit) {
                withFrameNanos {}
                withFrameNanos {}
                runCatching { inputFocus.requestFocus() }
            }
            // Input is cut to 200 characters, so a pasted 250-character string keeps its first
            // 200.
            GlassTextField(
                value = draft,
                onValueChange = { draft = it.take(200) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(inputFocus),
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                placeholder = { Txt("Escribe para buscar", 15, Color.White.copy(alpha = 0.5f)) },
                singleLine = true,
                shape = RoundedCornerShape(9.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = { close(save = true) },
                    modifier = Modifier.auraFocusLight().weight(1f),
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black
                    )
                ) {
                    Txt("Buscar", 12, Color.Black)
                }
                // Limpiar empties the draft but leaves the window open, hides the keyboard and
                // puts focus back on the input one frame later.
                Chip("Limpiar", modifier = Modifier.weight(1f)) {
                    draft = ""
                    keyboardController?.hide()
                    coroutineScope.launch {
                        withFrameNanos {}
                        runCatching { inputFocus.requestFocus() }
                    }
                }
                // Cancelar takes the same path as Back.
                Chip("Cancelar", modifier = Modifier.weight(1f)) {
                    close(save = false)
                }
            }
            Txt(
                "OK: escribir · Atrás: volver",
                10,
                Color.White.copy(alpha = 0.7f),
                localizeNumbers = false
            )
        }
    }
}

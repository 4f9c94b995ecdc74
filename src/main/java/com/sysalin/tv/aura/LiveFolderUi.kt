/*
 * Draws small white outline icons for folder kinds and shows a dialog that creates or checks a
 * parental PIN. The icon code works on a 24-unit grid scaled to a 20dp canvas, except "ppv", which
 * is shown as a text label. The dialog asks AdultAccess once whether a PIN exists, keeps the input
 * to at most eight digits and requires at least four (plus a matching confirmation when creating
 * one). It then calls AdultAccess.enter on the IO dispatcher. On success it calls unlocked; on
 * failure it waits, shows an error and clears the PIN, and busy disables the confirm button during
 * the whole check.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LiveFolderIcon(kind: String) {
    // "ppv" shows a translated 21dp-wide label and returns before the Canvas, so no glyph is drawn
    // for it.
    if (kind == "ppv") {
        Text(AuraLanguage.text("PPV"), Modifier.width(21.dp), color = Color.White, fontSize = 9.sp)
        return
    }
    Canvas(Modifier.size(20.dp)) {
        // s maps the 24-unit design grid to pixels: a 40px-wide canvas gives s ≈ 1.667, so grid
        // point (12,12) lands at (20,20), the centre.
        val s = size.width / 24f
        val c = Color.White
        // The outline stroke and line() both use 1.6 grid units, so lines and shape outlines keep
        // the same thickness at any size.
        val stroke = Stroke(width = 1.6f * s)
        // These helpers take unscaled grid coordinates and multiply by s themselves; the Path,
        // rect, oval and arc calls below scale by hand instead.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(c, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = 1.6f * s)
        fun circle(cx: Float, cy: Float, r: Float) =
            drawCircle(c, r * s, Offset(cx * s, cy * s), style = stroke)
        when (kind) {
            "clock" -> {
                circle(12f, 12f, 10f)
                line(12f, 5f, 12f, 12f)
                line(12f, 12f, 17f, 15f)
            }

            "heart" -> {
                val heart = Path().apply {
                    moveTo(12f * s, 21f * s)
                    // Both curves run between the bottom tip (12,21) and the top notch (12,5) and
                    // mirror each other about x=12 (-8 against 32, 5 against 19); their control
                    // points lie outside the grid.
                    cubicTo(-8f * s, 7f * s, 5f * s, -5f * s, 12f * s, 5f * s)
                    cubicTo(19f * s, -5f * s, 32f * s, 7f * s, 12f * s, 21f * s)
                }
                drawPath(heart, c, style = stroke)
            }

            "sport" -> {
                circle(12f, 12f, 10f)
                val pentagon = Path()
                // Vertices sit on radius 4 at 72° steps starting at -90°, so index 0 is (12,8),
                // the top point, because y grows downward. Index 5 lands at 270°, the same point
                // as index 0.
                repeat(6) { index ->
                    val angle = (index * 72 - 90) * Math.PI / 180
                    val x = (12 + cos(angle) * 4).toFloat() * s
                    val y = (12 + 4 * sin(angle)).toFloat() * s
                    if (index == 0) pentagon.moveTo(x, y) else pentagon.lineTo(x, y)
                }
                pentagon.close()
                drawPath(pentagon, c, style = stroke)
                // Each spoke runs from a pentagon vertex at radius 4 out to the rim at radius 10
                // along the same angle.
                repeat(5) { index ->
                    val angle = (index * 72 - 90) * Math.PI / 180
                    line(
                        (cos(angle) * 4 + 12).toFloat(),
                        (4 * sin(angle) + 12).toFloat(),
                        (cos(angle) * 10 + 12).toFloat(),
                        (12 + 10 * sin(angle)).toFloat()
                    )
                }
            }

            "geo" -> {
                circle(12f, 12f, 10f)
                line(2f, 12f, 22f, 12f)
                // An 8×20 oval from (8,2) is centred on (12,12) and draws the vertical meridian.
                drawOval(c, Offset(8f * s, 2f * s), Size(8f * s, 20f * s), style = stroke)
            }

            "music" -> {
                line(9f, 4f, 9f, 18f)
                line(9f, 4f, 20f, 2f)
                line(20f, 2f, 20f, 16f)
                circle(6f, 19f, 3f)
                circle(17f, 17f, 3f)
            }

            "kids" -> {
                circle(12f, 11f, 7f)
                circle(5f, 5f, 3f)
                circle(19f, 5f, 3f)
                line(8f, 21f, 16f, 21f)
            }

            "adult" -> {
                drawRoundRect(c, Offset(4f * s, 10f * s), Size(16f * s, 12f * s), CornerRadius(2f * s), style = stroke)
                // A half-oval from 180° sweeping 180° is centred at y = 2 + 16/2 = 10, so its ends
                // meet the body's top edge and form the padlock shackle.
                drawArc(c, 180f, 180f, false, Offset(7f * s, 2f * s), Size(10f * s, 16f * s), style = stroke)
                circle(12f, 16f, 1f)
            }

            "baseball" -> {
                circle(12f, 12f, 10f)
                // The ovals are centred at x=3 and x=21, partly off-grid; the sweeps of -70° to
                // 70° and 110° to 250° take their inner sides, so both seams bow toward the
                // middle.
                drawArc(c, -70f, 140f, false, Offset(-5f * s, 2f * s), Size(16f * s, 20f * s), style = stroke)
                drawArc(c, 110f, 140f, false, Offset(13f * s, 2f * s), Size(16f * s, 20f * s), style = stroke)
            }

            "news", "movie", "entertainment" -> {
                drawRect(c, Offset(2f * s, 4f * s), Size(20f * s, 16f * s), style = stroke)
                if (kind == "news") {
                    line(5f, 8f, 19f, 8f)
                    line(5f, 12f, 11f, 12f)
                    line(5f, 16f, 11f, 16f)
                    line(14f, 12f, 19f, 12f)
                    line(14f, 16f, 19f, 16f)
                } else {
                    line(2f, 9f, 22f, 9f)
                    // x takes 4, 9, 14 and 19, giving four slanted strokes across the 4–9 band;
                    // the loop ends when x reaches 24.
                    var x = 4
                    while (x <= 19) {
                        line(x.toFloat(), 4f, x + 3f, 9f)
                        x += 5
                    }
                }
            }

            else -> {
                // Any other kind, including an empty string, gets a monitor with a stand.
                drawRoundRect(c, Offset(2f * s, 3f * s), Size(20f * s, 14f * s), CornerRadius(2f * s), style = stroke)
                line(12f, 17f, 12f, 22f)
                line(7f, 22f, 17f, 22f)
            }
        }
    }
}

@Composable
fun AdultPinDialog(close: () -> Unit, unlocked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so setup mode is decided once and kept while the dialog stays
    // composed.
    val needsSetup = remember { !AdultAccess.configured(context) }
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AuraAlertDialog(
        onDismissRequest = close,
        title = { Text(if (needsSetup) "Create your parental PIN" else "Enter your PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
                Text(if (needsSetup) "Choose a 4–8 digit PIN. You will need it to unlock this folder." else "La carpeta está protegida.")
                // Input is cut to digits and at most eight characters; pasting "12a345678901"
                // leaves "12345678".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                // The confirmation field exists only when creating a PIN, so the equality check
                // applies only then.
                if (needsSetup) {
                    OutlinedTextField(
                        value = confirmPin,
                        onValueChange = { confirmPin = it.filter(Char::isDigit).take(8) },
                        label = { Text("Confirm PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                }
                // An empty pinError means no message; a non-empty key is translated before
                // display.
                if (pinError.isNotEmpty()) Text(AuraLanguage.text(pinError))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (pin.length < 4 || (needsSetup && pin != confirmPin)) { pinError = "Revisa el PIN y su confirmación."; return@TextButton }
                busy = true
                scope.launch {
                    // The same enter call serves both setup and unlock. Any exception becomes
                    // false through runCatching, so an error looks the same as a wrong PIN.
                    val ok = withContext(Dispatchers.IO) { runCatching { AdultAccess.enter(context, pin) }.getOrDefault(false) }
                    if (ok) unlocked() else {
                        // busy stays true through this 1.2-second pause, so repeated attempts
                        // cannot be fired while it runs.
                        delay(1200)
                        pinError = "PIN incorrecto. Inténtalo de nuevo."
                        pin = ""
                    }
                    // busy is cleared after either outcome, on success only after unlocked() has
                    // returned.
                    busy = false
                }
            }, enabled = !busy, modifier = Modifier.auraFocusLight()) { Text(if (busy) "Comprobando…" else if (needsSetup) "Crear y entrar" else "Entrar") }
        },
        dismissButton = { TextButton(close, Modifier.auraFocusLight()) { Text("Cancelar") } }
    )
}

package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's root: the sign-in screen until a session is open. */
@Composable
fun AuraRoot(activity: AuraActivity) {
    Box(Modifier.fillMaxSize().background(Ink)) {
        Column(Modifier.padding(48.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Txt("BIENVENIDO A AURA", 30, Gold, bold = true)
            Txt("Conecta tu cuenta", 20)
            Txt("Elige tu servicio e ingresa tus datos", 13, Muted)
        }
    }
}

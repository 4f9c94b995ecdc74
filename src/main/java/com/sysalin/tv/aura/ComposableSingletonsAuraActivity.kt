/*
 * Holds fixed composable lambdas as vals on one object, so each is built once and the same
 * instance is reused wherever a screen passes it as a slot: dialog titles and text, field labels,
 * lazy-list items, settings cards, icons and small captions. The receiver type of each lambda
 * decides where it can go: RowScope ones fit Row-scoped slots, ColumnScope ones fit column
 * content, and LazyItemScope ones are meant for lazy-list item calls. Only languageCard and
 * metadataCard compose other content; languageCard hands languageColumn to AuraSettingsCard as its
 * body.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.sysalin.tv.R

// Static composable lambdas shared by the AURA screens.
object ComposableSingletonsAuraActivity {
    /**
     * Title and body of an exit confirmation; the body tells the user favourites and progress stay
     * on the device.
     */
    internal val exitTitle: @Composable () -> Unit = {
        Txt(
            "¿Salir de AURA?",
            24,
            bold = true
        )
    }

    internal val exitText: @Composable () -> Unit = {
        Txt(
            "Tus favoritos y tu progreso se conservarán en este dispositivo.",
            color = Muted
        )
    }

    /**
     * Unlike the Txt calls, the two field labels pass their text through AuraLanguage.text and
     * then give the result to Material Text.
     */
    internal val userLabel: @Composable () -> Unit = {
        Text(
            AuraLanguage.text("Usuario")
        )
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text(
            AuraLanguage.text("Contraseña")
        )
    }

    /**
     * The RowScope receiver means this can only be passed where a Row-scoped slot is expected,
     * such as a button's content.
     */
    internal val helpLabel: @Composable RowScope.() -> Unit = {
        Txt(
            "¿Necesitas ayuda?",
            10
        )
    }

    /**
     * Loading spinner and loading caption are separate items, so a list can show either one or
     * both.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        AuraLoading()
    }

    internal val loadingTextItem: @Composable LazyItemScope.() -> Unit = {
        Txt(
            "Cargando…"
        )
    }

    internal val noGuideItem: @Composable LazyItemScope.() -> Unit = {
        Txt(
            "Este canal no tiene guía disponible.",
            color = Muted
        )
    }

    /**
     * The version number is written into the string, so it has to be edited here whenever the
     * version changes.
     */
    internal val versionTitle: @Composable () -> Unit = {
        Txt(
            "Aura Play · 0.174.0-beta",
            22,
            bold = true
        )
    }

    internal val photoCreditsLabel: @Composable RowScope.() -> Unit = {
        Text(
            AuraLanguage.text("Créditos de fotografías"),
            color = Color.White
        )
    }

    internal val noTracksItem: @Composable LazyItemScope.() -> Unit = {
        Txt(
            "No se recibieron pistas alternativas. Espera a que termine de cargar el video o prueba otro título.",
            13,
            Muted
        )
    }

    /**
     * Passed to AuraSettingsCard by languageCard below; the selector comes first and the caption
     * sits under it.
     */
    internal val languageColumn: @Composable ColumnScope.() -> Unit = {
        AuraLanguageSelector()
        Txt(
            "El idioma se guarda para toda la aplicación.",
            11,
            Muted
        )
    }

    internal val languageCard: @Composable LazyItemScope.() -> Unit = {
        AuraSettingsCard(
            "Idioma de la aplicación",
            Modifier.fillMaxWidth(),
            languageColumn
        )
    }

    internal val weatherItem: @Composable LazyItemScope.() -> Unit = {
        WeatherSettings()
    }

    /**
     * One shape feeds both clip and border so their corners match; clip comes before background so
     * the faint white tint stays inside the rounded corners, and padding comes last so it pads the
     * content inside the border.
     */
    internal val metadataCard: @Composable LazyItemScope.() -> Unit = {
        val cornerShape = RoundedCornerShape(12.dp)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth()
                .clip(cornerShape)
                .background(Color.White.copy(alpha = 0.045f))
                .border(0.6.dp, Color.White.copy(alpha = 0.15f), cornerShape)
                .padding(13.dp)
        ) {
            Txt(
                "Cine y metadatos",
                19,
                bold = true
            )
            // If TmdbMetadata.configured() is true, the caption says TMDB provides synopsis, cast
            // and backdrops; if false, it says artwork and data come from the provider.
            Txt(
                if (TmdbMetadata.configured()) "TMDB conectado · sinopsis, reparto y fondos de películas y series." else "Se muestran las portadas y los datos de tu proveedor.",
                12,
                Muted
            )

            // The logo is drawn in a fixed 70 by 45 dp box; ContentScale.Fit scales it to fit
            // inside without cropping.
            Image(
                painter = painterResource(R.drawable.tmdb_logo),
                contentDescription = "The Movie Database",
                modifier = Modifier
                    .width(70.dp)
                    .height(45.dp),
                contentScale = ContentScale.Fit
            )

            // TMDB attribution notice
            Txt(
                "This product uses the TMDB API but is not endorsed or certified by TMDB.",
                10,
                Muted
            )

            // Fixed caption describing where logos come from and the ESPN source for sports.
            Txt(
                "Logos: proveedor + coincidencias exactas por ID. Se elimina el fondo uniforme de los bordes cuando es posible. Deportes: fuente ESPN; cobertura y retrasos pueden variar.",
                11,
                Muted
            )
        }
    }

    /**
     * LocalReportProblem.current is read during composition, so the click handler comes from the
     * nearest provider above this item.
     */
    internal val reportProblemItem: @Composable LazyItemScope.() -> Unit = {
        Chip(
            "Reportar un problema",
            onClick = LocalReportProblem.current
        )
    }

    /**
     * Draws nothing; fits a slot that needs some content when nothing should show.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Same drawable as smallAccessKeyIcon, but at 19 dp and with a description from
     * AuraLanguage.text, so accessibility services announce it.
     */
    internal val accessKeyIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.aura_access_key),
            AuraLanguage.text("Acceso con llave"),
            Modifier.size(19.dp)
        )
    }

    /**
     * The three edit labels share size 12 and the Muted colour so they look alike next to each
     * other.
     */
    internal val editAuraAccessLabel: @Composable () -> Unit = {
        Txt(
            "Editar accesos de AURA",
            12,
            Muted
        )
    }

    internal val editAuraPlusAccessLabel: @Composable () -> Unit = {
        Txt(
            "Editar accesos de AURA PLUS",
            12,
            Muted
        )
    }

    internal val editKeyAccessLabel: @Composable () -> Unit = {
        Txt(
            "Editar acceso con llave",
            12,
            Muted
        )
    }

    /**
     * A null content description makes this icon decorative, so accessibility services skip it.
     */
    internal val smallAccessKeyIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.aura_access_key),
            null,
            Modifier.size(18.dp)
        )
    }

    /**
     * Small muted caption shown while connecting.
     */
    internal val connectingLabel: @Composable () -> Unit = {
        Txt(
            "Conectando…",
            12,
            Muted
        )
    }
}

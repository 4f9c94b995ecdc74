/*
 * Keeps a table of Spanish interface strings paired with English ones, stored as one raw string
 * and parsed into a lookup map the first time labels is read. The object is a Kotlin singleton, so
 * that map is built at most once and is then shared by every caller for the rest of the process.
 * Its public entry points are text and initialize. text hands back exactly the string it is given,
 * so the Spanish wording a caller passes in is what reaches the screen.
 */
package com.sysalin.tv.aura

import android.content.Context

/**
 * Declared as an object, so there is one instance per process and callers reach its members
 * directly as AuraLanguage.text and AuraLanguage.initialize. The only state it carries is the
 * lazily built labels map.
 */
object AuraLanguage {
    /**
     * Because this is a const val, the compiler inlines the literal false into every place that
     * reads it. Changing it therefore means recompiling those call sites, not only this file.
     */
    const val english: Boolean = false
    /**
     * The map is built on the first read of labels, not when the object loads. The default
     * synchronized lazy mode runs the parse once even if several threads read it first, and every
     * later read returns that same map instance.
     */
    private val labels by lazy {
        // The table is split into lines, and lines with no '|' (such as the blank lines left
        // around the raw string) are dropped. Each remaining line is cut at its first '|':
        // "Ayer|Yesterday" becomes the key "Ayer" with the value "Yesterday". A key containing '|'
        // would be cut short, while extra '|' characters after the first stay inside the English
        // value. associate keeps the last pair for a repeated key, so "No se pudo completar el
        // catálogo. Puedes usar los títulos disponibles o reintentar." maps to the later "The
        // catalog could not finish loading…" text.
        translations.trimIndent().lineSequence()
            .filter { '|' in it }
            .associate { it.substringBefore('|') to it.substringAfter('|') }
    }

    // One "Spanish|English" pair per line.
    private const val translations = """
Coincidencias por ambos equipos primero · Opciones sin verificar: pulsa OK|Both-team matches first · Press OK to review unverified options
Comparar señal · AURA Smart Switch|Compare streams · Smart Switch
Descubrir|Discover
EPG compartido entre servicios · Respaldo de la guía propia · Fechas originales|Shared program guide · Original schedules and dates
Esta liga descansa hoy|No games in this league today
Ficha TMDB|TMDB details
Hoy en juego|Playing today
Logos: proveedor + coincidencias exactas por ID. Se elimina el fondo uniforme de los bordes cuando es posible. Deportes: fuente ESPN; cobertura y retrasos pueden variar.|Logos use provider artwork and exact ID matches. Solid backgrounds are removed when possible. Sports coverage and delays may vary.
Próximas películas|Upcoming movies
Selecciona una señal|Choose a stream
TV en vivo, películas y series.|Live TV, movies and series.
Todo en un solo lugar.|All in one place.
Tipografía de títulos: Cormorant Garamond · © 2015 Cormorant Project Authors · SIL OFL 1.1. Logos complementarios: iptv-org. Marcadores: ESPN, sin afiliación; disponibilidad variable.|Title font: Cormorant Garamond · © 2015 Cormorant Project Authors · SIL OFL 1.1. Additional logos: iptv-org. ESPN scores are unaffiliated and availability varies.
Todavía no guardaste favoritos.|No favorites saved yet.
≈ EPG aproximado · Revisa país y horario|≈ Approximate guide · Check country and time
≈ EPG aproximado: puede no coincidir con esta señal. Puedes cambiarlo en Asignar guía EPG.|≈ Approximate guide. To change the schedule for this stream, select Assign program guide.
≈ indica una referencia aproximada. Puedes desactivarla o asignar otra guía por canal.|≈ marks an approximate match. You can disable it or assign another guide per channel.
OK para escribir|Press OK to type
OK: escribir · Atrás: volver|OK: type · Back: return
7 días|7 days
AURA Smart Switch · Buscando señal alternativa…|Smart Switch · Searching for an alternate stream…
Abre un título o canal y elige Mi lista.|Open a title or channel and select My List.
Actualizar EPG rápido|Quick guide update
Añadir a Favoritos|Add to favorites
Bloques orientativos · Sin horarios confirmados|Estimated listings · Times unconfirmed
Buscando coincidencias en las siguientes páginas…|Searching the next pages…
Buscando títulos relacionados en tu lista…|Searching your list for related titles…
Buscar en mi lista|Search my list
Buscar sin salir del video|Search while watching
Búsqueda cancelada. Puedes reintentar.|Search canceled. You can try again.
Canales y carpetas actualizados. La guía se actualizará al abrir cada canal.|Channels and folders updated. Open a channel to refresh its guide.
Cancelar búsqueda|Cancel search
Cargando el resto de películas…|Loading more movies…
Configura TMDB para usar esta opción.|Configure TMDB to use this feature.
Confirmo que es la misma señal, país y programación|I confirm the stream, country and schedule match
Consultando carpetas de películas…|Checking movie folders…
Consultando títulos en español de TMDB…|Checking alternate titles on TMDB…
Cualquier duración|Any runtime
Cualquier puntuación|Any rating
Descubrir en tu lista|Discover in your list
Deteniendo actualización…|Stopping update…
Duración por episodio · Idioma original, no pista de audio|Episode runtime · Original language
Elegir película|Choose a movie
Elige el audio|Select audio
Elige los subtítulos|Select subtitles
Elige otra fecha o competición para ver sus eventos.|Choose a different date or competition to see its events.
Elige tu ciudad|Choose your city
Elige tu deporte|Choose your sport
Elige un canal para comenzar|Choose a channel to get started
Elige una pista disponible en este video. Se recordará su idioma cuando esté indicado.|Choose a track. Your language preference will be saved when available.
Escribe al menos dos letras del nombre.|Enter at least two letters of the name.
Este título aún no tiene una coincidencia TMDB verificada.|This title has no verified TMDB match yet.
Falta el título|Title missing
Guía del canal|Channel guide
Guía en segundo plano…|Updating guide in background…
Guía no disponible|Guide unavailable
Hora por confirmar|Time to be confirmed
Idioma original de la película, no pista de audio|Original movie language
La guía se cargará al abrir un canal. No necesitas descargar todas las guías.|Open a channel to load its guide.
Los canales en vivo siguen disponibles.|Live channels are still available.
Los subtítulos disponibles dependen de este video.|Subtitle availability varies by video.
Mis equipos · elige para seguir o quitar|My teams · Select to follow or remove
Mostrando información guardada; no se pudo actualizar.|Showing saved information. Refresh failed.
Más como esta|More like this
Más de 120 min|Over 120 minutes
No encontramos actores con ese nombre.|No actors found with that name.
No encontramos coincidencias por ID, nombre y año. Puedes buscar el título manualmente en Películas o Series.|No match found by ID, title and year. Search manually in Movies or Series.
No encontramos coincidencias verificadas en los resultados consultados. Prueba otros filtros o Más resultados.|No verified matches. Try different filters or load more results.
No encontramos una coincidencia entre las películas verificadas. Prueba otros filtros.|No matching movies. Try different filters.
No hay coincidencias verificadas entre las recomendaciones consultadas.|No verified matches among the recommendations.
No pudimos cargar las películas. Reintenta.|Movies could not be loaded. Try again.
No pudimos conectar con TMDB. Reintenta.|Could not connect to TMDB. Try again.
No pudimos consultar TMDB o tu catálogo. Reintenta.|Could not load TMDB or your catalog. Try again.
No pudimos consultar el catálogo. Reintenta.|Could not load the catalog. Try again.
No se pudo completar una lista. Se muestran las coincidencias disponibles.|One list could not be loaded. Showing available matches.
No se pudo completar el catálogo. Puedes usar los títulos disponibles o reintentar.|The catalog is incomplete. Browse available titles or try again.
Ocultar opciones sin verificar|Hide unverified options
PIN incorrecto. Inténtalo de nuevo.|Incorrect PIN. Try again.
Por actor|By actor
Preparando los eventos del día…|Loading today’s events…
Reporte pendiente de envío|Report pending
Revisa los filtros.|Check your filters.
Revisando títulos ya cargados…|Checking loaded titles…
Se muestran las portadas y los datos de tu proveedor.|Showing provider artwork and information.
Sin guía guardada|No saved guide
Sin horario|No schedule
Sin información de la próxima emisión|Next broadcast unavailable
Sin sinopsis disponible.|No synopsis available.
Sin verificar · país / eventos|Unverified · Country / events
Solo buscar por nombre|Search by name only
TMDB no devolvió títulos|TMDB returned no titles
Tu día de deportes.|Your sports schedule.
Tu lista no devolvió películas. Actualiza el catálogo en Ajustes.|No movies found. Refresh the catalog in Settings.
Tu próxima señal|Your next stream
Ver opciones del evento →|View event options →
Ver opciones sin verificar|View unverified options
Vuelve a Canales y elige una categoría.|Return to Channels and select a category.
Actualizando EPG…|Updating guide…
Actualizando listas…|Updating playlists…
Actualizar listas|Refresh playlists
Adrenalina|Thrills
Ayer|Yesterday
Buscando…|Searching…
Buscar actor|Find an actor
Comedia|Comedy
Continuar|Continue
Coreano|Korean
Crear y entrar|Create and enter
Cualquiera|Any
Desactivada|Off
Desactivados|Off
Detenido|Stopped
Emocionarme|Emotional
Entrar|Enter
Explorar Top de la semana|Explore this week's top titles
Explorar deportes|Explore sports
Explorar tendencias|Explore trending titles
Fecha no guardada|Date unavailable
Filtros avanzados|Advanced filters
Finalizado|Finished
Fuente: proveedor|Source: provider
Listo|Done
Marcar visto|Mark watched
Menos de 90 min|Under 90 minutes
Modo cine|Cinema mode
No visto|Unwatched
Ocultar controles|Hide controls
Orden: mejor valoradas|Sort: top rated
Orden: popularidad|Sort: popularity
Pausar|Pause
Principal|Main
Proveedor|Provider
Reportar problema|Report a problem
SERIE|SERIES
Salir de modo cine|Exit cinema mode
Sigue|Up next
Sonido|Sound
Tendencias de hoy · TMDB|Trending today · TMDB
Terror|Horror
Todos los géneros|All genres
Todos los idiomas|All languages
Top de la semana · TMDB|Top this week · TMDB
Visto|Watched
Acción|Action
Actualiza el servidor de Deportes para consultar ligas por país.|The sports service could not load leagues by country.
Actualización de otro canal o versión antigua|This update is incompatible.
Actualización detenida. Las guías disponibles se conservaron.|Update stopped. Existing guides are available.
Actualización detenida. Se conservaron las guías disponibles.|Update stopped. Existing guides are available.
Actualización detenida. Se conservó la lista disponible.|Update stopped. The saved list is available.
Actualización parcial; se conservaron las guías disponibles.|Partial update. Existing guides are available.
Agenda del día|Today's schedule
Agrega y guarda los accesos de la otra lista primero.|Save the other playlist credentials first.
Animación|Animation
Año|Year
Canadá|Canada
Canal|Channel
Cargando|Loading
Coincidencias para revisar: compara título y año. Puede haber diferencias de un año entre proveedor y TMDB.|Compare the title and year. Provider dates can differ from TMDB by one year.
Código incorrecto, usado o vencido. Solicita otro.|This code is invalid, used or expired. Request another.
El ingreso por código todavía no está activado.|Code sign-in is currently unavailable.
El proveedor devolvió un video inválido.|The provider returned an invalid video.
El proveedor devolvió una lista vacía|The provider returned an empty playlist.
El respaldo en otra lista está desactivado.|Backup playback is disabled.
El respaldo no está disponible. Reintenta o verifica sus accesos.|Backup unavailable. Check your credentials and try again.
El servidor está limitando las solicitudes. Espera antes de reintentar.|Too many requests. Please wait before trying again.
El servidor no respondió a tiempo.|The server timed out.
Elige entre 4 y 8 números. Recuerda tu PIN para volver a entrar.|Choose a 4–8 digit PIN to unlock this folder later.
España|Spain
Espera un minuto antes de reintentar la guía|Wait a minute before refreshing the guide.
Este canal no tiene un respaldo confirmado.|This channel has no verified backup.
Firma de actualización no válida|Update signature verification failed.
Fórmula 1|Formula 1
Guía comprimida demasiado grande|The compressed guide is too large.
Guía demasiado grande|The guide is too large.
Géneros|Genres
Hay demasiados reportes pendientes. Intenta más tarde.|Too many reports are pending. Try again later.
Introduce los ocho dígitos.|Enter all eight digits.
Japonés|Japanese
La carpeta está protegida.|This folder is locked.
La cuenta de respaldo cambió. Vuelve a verificarla.|The backup account changed. Verify it again.
La ficha no tiene un identificador válido para buscar.|This title has no valid identifier.
La fuente EPG no respondió|The guide provider did not respond.
La pista cambió. Vuelve a abrir Audio y elige de nuevo.|The track changed. Open Audio and choose again.
La señal de respaldo cambió. Vuelve a verificarla.|The backup stream changed. Verify it again.
Las fichas son de TMDB. Disponible en tu lista indica coincidencia verificada; las demás permiten consultar posibles coincidencias.|Details are from TMDB. Available in your list indicates a verified match. Select other titles to check possible matches.
Latino / México|Latin America / Mexico
Mañana|Tomorrow
México|Mexico
No hay un respaldo confirmado para este canal.|No verified backup for this channel.
No pudimos activar la cuenta. Si el código ya se utilizó, solicita uno nuevo.|Account activation failed. If the code was used, request another.
No pudimos cargar esta lista. Guarda sus accesos activos en Administrar servicios y reintenta.|Could not load this playlist. Update your credentials in account settings and try again.
No pudimos consultar la filmografía. Puedes reintentar.|Could not load the filmography. Try again.
No se pudo actualizar. Se conservó la lista disponible.|Update failed. The saved list is available.
No se pudo cargar la guía complementaria.|Could not load the supplemental guide.
No se pudo cargar la lista de guías. Reintenta desde Ajustes.|Could not load the guide list. Try again from Settings.
No se pudo cargar la lista del proveedor.|Could not load the provider playlist.
No se pudo completar el catálogo. Se conservan los títulos disponibles.|The catalog is incomplete. Saved titles are available.
No se pudo completar. Se conservaron las guías disponibles.|Update incomplete. Saved guides are available.
No se pudo conectar esta lista. Puedes revisar sus accesos.|Could not connect this playlist. Check its credentials.
No se pudo guardar|Could not save.
No se pudo guardar el reporte.|Could not save the report.
No se pudo guardar el respaldo.|Could not save the backup.
No se pudo guardar la guía|Could not save the guide.
No se pudo reabrir la señal. Prueba otra señal o reintenta.|Could not reopen the stream. Try another stream or retry.
No se pudo recuperar la señal. Prueba otro canal o reintenta.|Could not restore playback. Try another channel or retry.
Norteamérica|North America
Países Bajos|Netherlands
Países/capitales: mledoze/countries · ODbL-1.0. Estadios: selección propia y Wikidata.|Countries and capitals: mledoze/countries · ODbL-1.0. Stadiums: AURA selections and Wikidata.
Perú|Peru
Primera División|First Division
Reabriendo la conexión del mismo canal…|Reconnecting to this channel…
Respuesta de activación inválida.|Invalid activation response.
Revisa el PIN y su confirmación.|Check that both PIN entries match.
Reír|Comedy
Sin reproducción activa|Nothing is playing.
Tu reporte quedó guardado en este dispositivo. Se reintentará el envío mientras AURA esté abierta.|Report saved on this device. AURA will retry while the app is open.
Una lista sigue sin estar disponible. Se muestran las demás.|One playlist is unavailable. Showing the others.
✓ Confirmado: misma señal, país y programación|✓ Verified stream, country and schedule
Actualización de la app|App updates
Descarga verificada.|Download verified.
Descargar e instalar|Download and install
Activa el permiso de instalación, regresa y pulsa Instalar actualización.|Allow app installation, return and select Install update.
Activa el permiso para instalar desde AURA Player. Regresa y pulsa Instalar actualización.|Allow installation from AURA WORLDPREMIUM, return and select Install update.
Android no pudo abrir el instalador.|Android could not open the installer.
La descarga no pudo verificarse. Vuelve a intentarlo.|The download could not be verified. Try again.
Buenos días.|Good morning.
Buenas tardes.|Good afternoon.
Buenas noches.|Good evening.
Canales y categorías|Channels and categories
Canales, películas y series.|Channels, movies and series.
Cargando programación…|Loading schedule…
Elige una categoría|Choose a category
Todas las categorías|All categories
Ordenar catálogo|Sort catalog
PELÍCULA / DETALLES|MOVIE / DETAILS
Países|Countries
Película|Movie
Serie|Series
Sin tráiler disponible|No trailer available
Vista previa dentro de AURA · tráiler en inglés|In-app preview · English trailer
Cargando tráiler…|Loading trailer…
Preparando tráiler dentro de AURA…|Preparing in-app trailer…
Vista previa en pausa|Preview paused
Reproducir aquí|Play here
Silenciar|Mute
Activar sonido|Unmute
No se pudo reproducir aquí|Could not play here
No se pudo reproducir el tráiler aquí|Could not play the trailer here
Tráiler finalizado|Trailer finished
Sin tráiler oficial en inglés disponible|No English trailer available
Tráiler automático desactivado|Autoplay disabled
Automático: sí|Autoplay on
Automático: no|Autoplay off
Tráiler · silenciado|Trailer · muted
Tráiler · sonido activado|Trailer · sound on
Tráiler · sin pista de audio disponible|Trailer · no audio track available
Cierra la reproducción minimizada para ver el tráiler|Close the minimized player to watch the trailer
No se pudieron cargar los canales.|Could not load the channels.
No hay resultados. Prueba con parte del nombre.|No results. Try part of the name.
No se pudo completar el catálogo. Puedes usar los títulos disponibles o reintentar.|The catalog could not finish loading. Browse available titles or try again.
La información adicional no está disponible.|Additional information is unavailable.
No hay guía disponible para esta señal|No guide is available for this feed
Buscando la guía de este canal…|Looking up this channel's guide…
TMDB conectado · sinopsis, reparto y fondos de películas y series.|TMDB connected · descriptions, cast and backgrounds for movies and series.
Volver al directo|Back to live TV
Inicio|Home
TV en vivo|Live TV
Películas|Movies
Series|Series
Deportes|Sports
Buscar|Search
Ajustes|Settings
Actualizar|Refresh
Actualizando…|Refreshing…
Mi lista|My list
Favoritos|Favorites
Favorito|Favorite
Reproducir|Play
Ver serie|Watch series
Volver|Back
Cerrar|Close
Salir|Exit
¿Salir de AURA?|Exit AURA?
Tus favoritos y tu progreso se conservarán en este dispositivo.|Your favorites and progress will stay on this device.
Conecta tu cuenta|Connect your account
BIENVENIDO A AURA|WELCOME TO AURA
Elige tu servicio e ingresa tus datos|Choose your service and enter your details
Usuario|Username
Contraseña|Password
Mostrar contraseña|Show password
Ocultar contraseña|Hide password
Recordar mi cuenta|Remember my account
Ingresar|Sign in
Conectando…|Connecting…
Conectando tu cuenta…|Connecting your account…
Cambiar cuenta|Change account
Usar usuario|Use username
Usar código|Use code
¿Necesitas ayuda?|Need help?
Selecciona tu servicio|Select your service
Tu mundo.|Your world.
Tu pantalla.|Your screen.
Tu Aura.|Your Aura.
Acceso con llave|Key access
TV en vivo, películas y series.|Live TV, movies and series.
Todo en un solo lugar.|All in one place.
Cargando…|Loading…
Cargando películas…|Loading movies…
Cargando series…|Loading series…
Cargando catálogo…|Loading catalog…
Cargando canales…|Loading channels…
Reintentar|Retry
Pausa|Pause
Ampliar|Expand
Explorar|Explore
Reanudar|Resume
Continuar viendo|Continue watching
Ver desde el inicio|Watch from the beginning
Desde el inicio|From the beginning
En mi lista|In my list
Tráiler: sí|Trailer: on
Tráiler: no|Trailer: off
Tráiler|Trailer
Sinopsis|Synopsis
Reparto|Cast
Temporadas|Seasons
Episodios|Episodes
Más información|More information
Información|Information
Resultados|Results
No hay resultados.|No results.
Prueba con otro nombre.|Try another name.
Todo AURA, en una búsqueda.|All of AURA, in one search.
Escribe al menos dos letras para empezar.|Enter at least two letters to start.
Canales, películas o series|Channels, movies or series
Buscar canal|Search channels
Buscar equipo, liga o partido|Search teams, leagues or matches
Buscar señal por nombre|Search signals by name
Todo|All
TV|TV
Canales|Channels
Partidos|Matches
En vivo|Live
Hoy|Today
Próximos|Upcoming
Mis equipos|My teams
Elegir equipos|Choose teams
Todas las ligas ▾|All leagues ▾
Liga|League
Más deportes ▾|More sports ▾
Fútbol|Soccer
Baloncesto|Basketball
Fútbol americano|American football
Béisbol|Baseball
Hockey|Hockey
Hockey sobre hielo|Ice hockey
Motor|Motorsport
Tenis|Tennis
Combate|Fighting
Golf|Golf
Críquet|Cricket
Rugby|Rugby
Voleibol|Volleyball
Todos los canales|All channels
← Partidos|← Matches
Ver partidos|View matches
Ver partido|Watch match
Otras señales|Other signals
Señales|Signals
VISTA PREVIA|PREVIEW
EN VIVO|LIVE
EN DIRECTO|LIVE
Elige un partido|Choose a match
Selecciona una señal para confirmar el partido|Select a signal to confirm the match
Por verificar|Unverified
Confirmada|Confirmed
✓ Es este partido|✓ This is the match
Quitar confirmación|Remove confirmation
Buscando partidos…|Finding matches…
Cargando tus canales…|Loading your channels…
No hay eventos para este filtro. Prueba Hoy, otra liga o busca un equipo.|No events match this filter. Try Today, another league or search for a team.
No hay próximos partidos publicados para estos filtros en los siguientes 7 días.|No upcoming matches published for these filters in the next 7 days.
No pudimos actualizar tus equipos. Pulsa ↻ para reintentar.|Could not update your teams. Press ↻ to retry.
Todavía no sigues equipos. Pulsa ♥ en un partido y elige a quién seguir.|You are not following any teams. Press ♥ on a match to choose a team.
No hay partidos publicados para tus equipos en la agenda consultada.|No matches have been published for your teams in this schedule.
No hay coincidencias. Prueba Todos los canales o busca el nombre de la señal.|No matches. Try All channels or search for the signal name.
Cuenta y listas|Account and playlists
Reproducción|Playback
Imagen y sonido|Picture and sound
Apariencia|Appearance
Almacenamiento|Storage
Guía|Guide
Ayuda|Help
Personaliza tu experiencia|Personalize your experience
Reproductor|Player
Modo de reproducción|Playback mode
Rápido|Fast
Estabilidad|Stability
Reconexión automática · limitada|Automatic reconnection · limited
Eventos y Señales · cambio al señalar|Events and Signals · play on focus
Tiempo de espera · 1 segundo|Wait time · 1 second
Audio y subtítulos|Audio and subtitles
Audio|Audio
Subtítulos|Subtitles
Siguiente episodio|Next episode
Menos opciones|Fewer options
Más opciones de reproducción|More playback options
Idioma preferido|Preferred language
Subtítulos preferidos|Preferred subtitles
Idioma de la aplicación|App language
El idioma se guarda para toda la aplicación.|Your language choice applies across the app.
Español|Español
Inglés|English
Portugués|Portuguese
Francés|French
Automático|Automatic
El idioma y los subtítulos dependen de las pistas disponibles en cada señal.|Audio and subtitles depend on the tracks available in each signal.
Calculando…|Calculating…
Limpiando…|Cleaning…
Limpiar caché|Clear cache
Se conservan fondos de países, estadios, películas y series, además de cuentas, favoritos y listas.|Country, stadium, movie and series backgrounds, accounts, favorites and playlists are preserved.
Solo se eliminan logos antiguos y archivos temporales o instaladores antiguos que ya no estén en uso. Puede no haber archivos para limpiar.|Only old logos, unused temporary files and old installers are removed. There may be no eligible files to clear.
Actualizar AURA|Update AURA
Buscar actualización|Check for updates
Comprobando…|Checking…
Ya tienes la versión publicada más reciente.|You already have the latest published version.
Busca nuevas versiones de la prueba y actualiza sin volver a Downloader.|Find preview updates without returning to Downloader.
Busca, descarga e instala nuevas versiones desde Cloudflare.|Find, download and install updates from Cloudflare.
Descargar|Download
Instalar|Install
Cancelar|Cancel
Listas|Playlists
Cambiar lista|Switch playlist
Agregar cuenta|Add account
Eliminar cuenta|Remove account
Recordar cuenta|Remember account
No se pudo completar la limpieza. Puedes reintentar.|Could not complete cleanup. You can retry.
No pudimos verificar actualizaciones. Intenta más tarde.|Could not check for updates. Try again later.
Sin idioma indicado|Language not specified
Sin programación|No schedule
Programación no disponible|Schedule unavailable
Consulta la agenda del canal|Check the channel schedule
Opciones|Options
Más opciones|More options
Imagen: ajustar|Picture: fit
Imagen: llenar|Picture: fill
Reportar|Report
Reportar un problema|Report a problem
Diagnóstico|Diagnostics
Diagnóstico de reproducción|Playback diagnostics
Reintentar reproducción|Retry playback
Configurar respaldos|Set up backups
Reproduciendo|Playing
Mismo canal|Same channel
Mismo partido|Same match
Otra variante|Another variant
Otro país / edición|Other country / edition
Señal|Signal
País no indicado|Country not specified
Carpeta no indicada|Folder not specified
Buscando en los canales guardados…|Searching saved channels…
No se identificaron otras señales en esta lista.|No other signals were identified in this playlist.
Deja el foco 1 segundo para reproducir · Las alternativas pueden emitir otro programa|Focus for 1 second to play · Alternatives may show another program
No se pudo completar la consulta. Se conservan las señales encontradas.|Search could not finish. Existing signals are preserved.
La señal se interrumpió o su formato no es compatible. Prueba otra señal.|The signal stopped or its format is unsupported. Try another signal.
Eventos de hoy|Today's events
Eventos deportivos|Sports events
Recientes|Recent
Todos|All
Sin resultados|No results
Ordenar|Sort
Filtros|Filters
Buscar título o canal|Search titles or channels
Nombre del nuevo perfil|New profile name
Crear perfil|Create profile
Volver a resultados|Back to results
Fuente y licencia|Source and license
Créditos de fotografías|Photo credits
Más|More
Recomendadas|Recommended
AURA · Recién agregadas|AURA · Recently added
AURA · Series para descubrir|AURA · Series to discover
Tu próxima historia empieza aquí.|Your next story starts here.
Disfruta de TV en vivo, películas y series a tu manera.|Enjoy live TV, movies and series your way.
Parte del catálogo no pudo cargarse.|Part of the catalog could not load.
No pudimos cargar una parte del catálogo. Puedes reintentar.|Part of the catalog could not load. You can retry.
No pudimos conectar. Revisa tu conexión e intenta otra vez.|Could not connect. Check your connection and try again.
No pudimos entrar automáticamente. Revisa tus datos o vuelve a intentarlo.|Could not sign in automatically. Check your details or try again.
Entraste, pero no pudimos guardar la cuenta.|Signed in, but your account could not be saved.
AHORA|NOW
DESPUÉS|NEXT
DESACTUALIZADA|OUTDATED
CANAL|CHANNEL
EN TENDENCIA|TRENDING
Abre un canal para configurar su respaldo.|Open a channel to set up its backup.
Abrir película o serie|Open movie or series
Accesos rápidos|Quick access
Activar AURA Smart Switch|Enable AURA Smart Switch
Activar EPG complementario|Enable additional EPG
Actualiza primero tus canales recientes y favoritos. Puedes volver a TV mientras termina; los demás canales cargan su guía cuando los abres.|Update recent and favorite channels first. You can return to TV while it finishes; other channels load their guide when opened.
Administrar servicios|Manage WORLDPREMIUM account
Administrar cuentas|Manage accounts
Ahora no|Not now
Al directo|Go live
Android pedirá tu permiso para instalar una actualización.|Android will ask permission to install an update.
Anterior|Previous
Asignaciones de AURA y AURA PLUS incluidas. Las aproximadas se indican con ≈. El XMLTV del proveedor respalda los horarios ausentes en su API.|AURA and AURA PLUS assignments included. Approximate matches use ≈. Provider XMLTV fills schedules missing from its API.
Asignar guía EPG|Assign EPG guide
Audio · |Audio · 
BIENVENIDO A TU MUNDO|WELCOME TO YOUR WORLD
Baja a un canal para ver su señal|Focus a channel to preview it
Bloques locales marcados como Guía genérica. No inventan programas ni cuentan como EPG real. La guía real los reemplaza al estar disponible.|Local blocks are labeled Generic guide. They do not invent programs or count as real EPG. Actual schedules replace them when available.
Busca la transmisión en tus canales. La disponibilidad depende de tu lista.|Find the broadcast in your channels. Availability depends on your playlist.
Buscando tráiler…|Finding trailer…
Buscar canal de referencia|Find reference channel
Buscar ciudad|Search city
Buscar la señal alternativa|Find alternative signal
Buscar transmisión|Find broadcast
Buscar un título|Search a title
Caché total · |Total cache · 
Cada perfil guarda sus favoritos, progreso, historial y preferencias en este dispositivo. No añade conexiones ni bloquea contenido por edad.|Each profile saves its favorites, progress, history and preferences on this device. It does not add connections or restrict content by age.
Cambia a un respaldo confirmado si la señal falla tras intentar reconectarla.|Switch to a confirmed backup if the signal fails after reconnecting.
Cambiar señal|Switch signal
Cambio automático|Automatic switch
Cambio rápido|Quick switch
Canal anterior|Previous channel
Cargando guía…|Loading guide…
Cargando información de TMDB…|Loading TMDB information…
Cine y metadatos|Movies and metadata
Clima: Open-Meteo · Datos actualizados en segundo plano cada 20 minutos.|Weather: Open-Meteo · Updated in the background every 20 minutes.
Componentes de SysalinTV, SysalinMedia y sus colaboradores. Adaptación AURA. Sin afiliación con SysalinMedia. Sin garantía.|Components by SysalinTV, SysalinMedia and contributors. AURA adaptation. Not affiliated with SysalinMedia. No warranty.
Con fecha de hoy · emisión por confirmar|Dated today · broadcast unconfirmed
Configurar respaldo de este canal|Set up this channel's backup
Confirma la misma señal, país y programación. El cambio solo se ofrece si los accesos y la identidad del respaldo siguen vigentes.|Confirm the same signal, country and programming. Switching requires valid backup credentials and identity.
Consulta parcial: algunas coincidencias no pudieron verificarse. Puedes reintentar.|Partial search: some matches could not be verified. You can retry.
Continúa la serie al terminar cada episodio.|Continue the series after each episode.
Código de 8 dígitos|8-digit code
Dato guardado|Saved data
Datos medidos por el reproductor. No se muestran direcciones, contraseñas ni tokens.|Measured by the player. Addresses, passwords and tokens are not displayed.
Descarga completa · más lenta|Full download · slower
Detener actualización|Stop update
Disponible para limpiar · |Available to clear · 
Editar accesos de AURA|Edit AURA credentials
Editar accesos de AURA PLUS|Edit WORLDPREMIUM credentials
Editar filtros|Edit filters
El video continúa en la ventana|Video continues in the window
Elegir otra señal|Choose another signal
Elige la persona correcta|Choose the correct person
Elige la señal del mismo país y horario. Las coincidencias ambiguas no se asignan automáticamente.|Choose the signal for the same country and time. Ambiguous matches are not assigned automatically.
Elige un canal|Choose a channel
Eliminar respaldo|Remove backup
En silencio al abrir una película o serie.|Muted when opening a movie or series.
En tu lista|In your playlist
Entendido|Got it
Esta señal no ofrece rebobinado. Puedes pausar o volver al directo.|This signal does not support rewinding. You can pause or return to live.
Este canal no tiene guía disponible.|No guide is available for this channel.
Este canal no tiene programación disponible.|No schedule is available for this channel.
Explorar TMDB|Explore TMDB
Explorar con video|Explore with video
Explorar recomendaciones|Explore recommendations
Filmografía TMDB · La disponibilidad se consulta en tu lista|TMDB filmography · Availability is checked in your playlist
Filtros TMDB|TMDB filters
Fuente del catálogo|Catalog source
Guardado cifrado en este dispositivo.|Stored encrypted on this device.
Guardar como respaldo|Save as backup
Guía TV|TV guide
Guía complementaria|Additional guide
Guía genérica: bloques orientativos, no horarios reales. La programación real tiene prioridad y estos bloques no cuentan como cobertura EPG.|Generic guide: indicative blocks, not actual schedules. Real programming takes priority; these blocks do not count as EPG coverage.
Hora del dispositivo · Proveedor / Guías complementarias|Device time · Provider / Additional guides
Hora y clima|Time and weather
Horarios originales · No corresponden a la emisión actual|Original schedules · Not the current broadcast
Información guardada · Actualizando desde TMDB…|Saved information · Updating from TMDB…
Información y licencias|Information and licenses
Ingresa el código de activación de ocho dígitos que recibiste. Es de un solo uso y vincula esta app con tu cuenta.|Enter your eight-digit activation code. It is single-use and links this app to your account.
Inicio rápido, reconexión automática limitada y una sola conexión para vista previa/pantalla completa. La estabilidad depende también de tu red y proveedor.|Fast start, limited automatic reconnection and one connection for preview/full screen. Stability also depends on your network and provider.
Instalar actualización|Install update
La guía está disponible al ver un canal.|The guide is available while watching a channel.
La hora usa la zona horaria de tu dispositivo. El clima usa la ciudad elegida; no se solicita ubicación GPS.|Time uses your device time zone. Weather uses your selected city; GPS location is not requested.
Listas y catálogo|Playlists and catalog
Los filtros usan metadatos disponibles; no se inventan duración ni géneros.|Filters use available metadata; duration and genres are never invented.
Mantener OK · reproductor|Hold OK · player
Muévete para ver · OK para ampliar|Focus to preview · OK to expand
Más como esta · TMDB|More like this · TMDB
Más estrenos|More new releases
Más resultados|More results
No encontramos esa señal. Prueba otro nombre.|Signal not found. Try another name.
No encontramos ese título. Prueba otra categoría.|Title not found. Try another category.
No hay canales en esta selección.|No channels in this selection.
No hay episodios disponibles.|No episodes available.
No hay reproducciones con esos filtros.|No plays match these filters.
No hay señales con fecha de hoy ni canales en carpetas de Eventos en esta lista.|No signals dated today or channels in Events folders in this playlist.
No se aprueba una alternativa por nombre o guía EPG solamente.|Alternatives are not confirmed by name or EPG alone.
No se pudo cargar el tráiler.|Could not load the trailer.
No se pudo consultar el tráiler.|Could not look up the trailer.
No se recibieron pistas alternativas. Espera a que termine de cargar el video o prueba otro título.|No alternative tracks received. Wait for the video to load or try another title.
Nombre del actor o actriz|Actor's name
Ocultar|Hide
Ver|Show
Otros eventos disponibles|Other available events
PROGRAMACIÓN · HORA DEL DISPOSITIVO|SCHEDULE · DEVICE TIME
Pantalla de descanso|Screensaver
Para corregir un canal: TV → elige el canal → Guía → Asignar guía EPG. No se envían tus accesos a la fuente complementaria.|To correct a channel: TV → choose channel → Guide → Assign EPG guide. Your credentials are not sent to the additional source.
Perfiles familiares|Family profiles
Permitir EPG aproximado|Allow approximate EPG
Permitir accesos HTTP si el proveedor lo necesita.|Allow HTTP if required by the provider.
Personalizar inicio|Customize home
Preguntarme antes|Ask me first
Preparando tráiler…|Preparing trailer…
Primero reproduce el canal que quieres proteger.|First play the channel you want to protect.
Primero variantes del canal y país; después EPG y carpetas relacionadas. Comprueba la señal antes de confirmar.|Channel and country variants first; then EPG and related folders. Check the signal before confirming.
Priorizar estabilidad|Prioritize stability
Próximos estrenos según TMDB · Las fechas pueden cambiar. No implica disponibilidad en AURA.|Upcoming releases from TMDB · Dates may change. Does not imply AURA availability.
Puedes cambiarlos en el reproductor.|You can change them in the player.
Puedes seguir explorando los canales|You can keep browsing channels
Pulsa OK para marcar o desmarcar la confirmación.|Press OK to confirm or remove confirmation.
Pulsa cualquier botón para volver|Press any button to return
Reconectando…|Reconnecting…
Recordar esta cuenta|Remember this account
Reintentar TMDB|Retry TMDB
Reintentar aquí|Retry here
Reintentar tráiler|Retry trailer
Rellenar huecos con guía genérica|Fill gaps with generic guide
Repetir PIN|Repeat PIN
Se aplica al siguiente canal. Estabilidad usa más margen de búfer y puede tardar más en iniciar.|Applies to the next channel. Stability uses more buffering and may take longer to start.
Se usará cuando el proveedor incluya esa pista de audio.|Used when the provider includes that audio track.
Selecciona el título correcto · Revisa nombre y año|Select the correct title · Check name and year
Señal HLS|HLS signal
Señal TS|TS signal
Si este canal Dual solo entrega una pista en HLS, prueba TS y vuelve a abrir Audio. Solo se mostrarán los audios recibidos.|If this Dual channel offers only one HLS track, try TS and reopen Audio. Only received tracks are displayed.
Siguiente|Next
Siguiente episodio automático|Automatic next episode
Sin tráiler oficial disponible|No official trailer available
Solo proveedor|Provider only
Sorpréndeme|Surprise me
Tendencias de hoy|Trending today
Películas en tendencia|Trending movies
Series en tendencia|Trending series
Top de la semana|Top this week
Tráileres automáticos|Automatic trailers
Tu administrador todavía debe activar el servicio de códigos. Puedes entrar con usuario y contraseña.|Your administrator must activate code login first. You can sign in with username and password.
Tu cuenta|Your account
Título, canal o fecha: dd/MM/yyyy|Title, channel or date: dd/MM/yyyy
Una película de tu catálogo, según lo que te apetezca.|A movie from your catalog to match your mood.
Usar la otra lista como respaldo|Use the other playlist as backup
Ver detalles|View details
Ver este canal|Watch this channel
Ver original|View original
Ver respaldo|Watch backup
Volver a canales|Back to channels
Volver a la vista previa|Back to preview
¿Dónde lo estaba viendo?|Where was I watching?
ÚLTIMA PROGRAMACIÓN GUARDADA · DESACTUALIZADA|LAST SAVED SCHEDULE · OUTDATED
Última programación guardada|Last saved schedule
Última programación guardada · Desactualizada|Last saved schedule · Outdated
— Equipo AURA|— AURA team
← Carpetas · → Canales · OK Ver · Atrás Volver|← Folders · → Channels · OK Watch · Back Return
↑ Canales · ↓ Opciones · Atrás: volver|↑ Channels · ↓ Options · Back: return
● EN DIRECTO|● LIVE
Boxeo / MMA|Boxing / MMA
América|Americas
Europa|Europe
Copas americanas|American competitions
Copas europeas|European competitions
Internacionales|International
Amistosos|Friendlies
Todas las ligas|All leagues
← Países|← Countries
Buscar país|Search countries
Buscar liga|Search leagues
Ligas y competiciones|Leagues and competitions
Cargar más|Load more
No se pudo cargar la lista de ligas.|Could not load the league list.
No hay ligas disponibles para esta selección.|No leagues available for this selection.
Disponibilidad según el proveedor|Availability depends on provider
Limpiar|Clear
Buscar película|Search movies
Buscar serie|Search series
OK: escribir · Atrás: volver|OK: type · Back: return
Escribe un nombre para empezar.|Enter a name to start.
OK: ampliar · → Controles|OK: expand · → Controls
Canal actual|Current channel
Coinciden ambos equipos|Both teams match
Señal confirmada|Confirmed signal
Coincidencia por programación|Schedule match
Posible señal · verificar partido|Possible signal · verify match
Coincidencias del partido|Match title candidates
Programación del partido|Match schedule candidates
Posibles señales · país / eventos|Possible signals · country / events
Variantes del canal|Channel variants
Activando…|Activating…
Entrar con código|Sign in with code
Tamaño de imagen|Picture size
Original|Original
Ajustar|Fit
Llenar|Fill
Estirar|Stretch
Zoom 125 %|Zoom 125 %
Zoom 150 %|Zoom 150 %
Tus canales, películas y series, en un solo lugar.|Your channels, movies and series, all in one place.
Todavía no hay favoritos en esta selección.|No favorites in this selection yet.
Usa el corazón para guardar canales, películas o series.|Use the heart to save channels, movies or series.
Buscando coincidencias…|Finding matches…
Agregar a favoritos|Add to favorites
Quitar de favoritos|Remove from favorites
Señal no disponible|Channel unavailable
Fotografías con autor y licencia · recorte y capa oscura de AURA.|Photo credits and licenses · AURA cropping and dark overlay.
"""

    fun initialize(context: Context) {
    }

    // Text is shown as given; the translation table is not applied.
    fun text(value: String): String { return value }
}

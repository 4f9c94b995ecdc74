/*
 * Turns a watch URL into a TrailerPlaybackSource. attemptExtraction reuses or refetches the cached
 * watch config and posts the video id to the player endpoint once per client profile, all in
 * parallel. collect then sorts each OK answer's direct https formats into progressive, adaptive
 * video, adaptive audio and manifest lists. The kinds are tried in enum order, each capping
 * candidates by height, sorting them and probing a few with firstReachable; the first kind that
 * yields a source wins. When nothing was collected and every answer asked for sign-in,
 * StaleConfigException is thrown, and an HTTP 429 comes out as RateLimitedException.
 */
package com.sysalin.tv.aura.trailer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves a YouTube watch URL to stream URLs inside the app: reads the watch config from the
 * watch page, asks the player endpoint as each client profile, groups the streams offered and
 * picks the best reachable source of the first delivery shape that the answers cover.
 */
class InAppYouTubeExtractor {
    val rateLimitGate = YouTubeRateLimitGate()

    /** The last watch config read; kept between extractions until a sign-in answer makes it stale. */
    @Volatile
    private var config: WatchConfig? = null
    /**
     * playableVideo calls this with each candidate's codecs, width, height and fps.
     */
    private val canDecode = CanDecodeReference(VideoDecoderSupport)
    /**
     * Used to sort adaptive video, adaptive audio and progressive candidates before probing; this
     * extractor is handed into the chain.
     */
    private val order: Comparator<StreamCandidate> = PriorityComparator(
        HasNComparator(ContainerPreferenceComparator(ScoreDescendingComparator(DefaultAudioFirstComparator(EnglishFirstComparator())), this)),
    )

    /**
     * Wraps the URL, the height cap and this extractor in an ExtractAttempt and returns what its
     * run gives.
     */
    suspend fun extractPlaybackSource(youtubeUrl: String, maxVideoHeight: Int): TrailerPlaybackSource? =
        ExtractAttempt(youtubeUrl, this, false, maxVideoHeight).run()

    /** Host, path and the v/itag parameters only, so logs carry no signed query. */
    fun summarizeUrl(url: String): String {
        // A string that does not parse as a URL is cut to 60 characters rather than summarized.
        val parsed = runCatching { URL(url) }.getOrNull() ?: return url.take(60)
        val query = parameters(parsed.query.orEmpty())
        val kept = listOf("v", "itag").mapNotNull { name -> query[name]?.let { "$name=$it" } }
        // The kept names come out as v before itag whatever their order in the URL; for example, a
        // path /videoplayback with query expire=1&itag=22&sig=Q gives the host, then
        // /videoplayback?itag=22.
        return parsed.host + parsed.path + if (kept.isEmpty()) "" else kept.joinToString("&", "?")
    }

    /** Lower is preferred: MP4 plays on every device, WebM (VP9) not everywhere. */
    fun containerPreference(ext: String): Int = when (ext) {
        "mp4", "m4a" -> 0
        "webm" -> 1
        else -> 2
    }

    /** The video candidates this device can decode at their size and frame rate. */
    internal fun playableVideo(candidates: List<StreamCandidate>): List<StreamCandidate> =
        candidates.filter { canDecode(it.codecs, it.width, it.height, it.fps) }

    internal suspend fun attemptExtraction(
        youtubeUrl: String,
        freshConfig: Boolean,
        singleUrl: Boolean,
        maxVideoHeight: Int,
    ): TrailerPlaybackSource? = withTimeout(EXTRACT_TIMEOUT_MS) {
        // The id comes only from the v parameter and must be exactly 11 letters, digits, '_' or
        // '-'; anything else returns null before any request. A URL that does not parse throws
        // here.
        val videoId = parameters(URL(youtubeUrl).query.orEmpty())["v"]?.takeIf { it.matches(VIDEO_ID) }
            ?: return@withTimeout null
        // With freshConfig the cached config is ignored and the refetched one replaces it; a null
        // cache also triggers a fetch.
        val watch = config.takeUnless { freshConfig } ?: watchConfig(videoId).also { config = it }
        val streams = ClientStreams()
        // A client whose request fails answers nothing; the other clients' streams still count.
        val answers = coroutineScope {
            // awaitAll keeps list order, so each answer's index matches its client in CLIENTS.
            // Only IOException becomes an empty answer; RateLimitedException is not an
            // IOException, so a 429 for any client cancels the others and leaves this method.
            CLIENTS.map { client -> async { try { player(client, watch, videoId) } catch (e: IOException) { JSONObject() } } }.awaitAll()
        }
        answers.forEachIndexed { index, answer -> collect(streams, CLIENTS[index], answer) }
        if (streams.isEmpty) {
            // An empty answer from a failed request has no playabilityStatus and so counts as not
            // needing sign-in, which keeps a single network failure from raising
            // StaleConfigException.
            if (answers.all { signInRequired(it) }) throw StaleConfigException()
            return@withTimeout null
        }
        val filter = PlayableVideoFilter(this@InAppYouTubeExtractor)
        for (kind in PlaybackSourceKind.entries) {
            // && binds tighter than ||, so a kind is skipped when it is adaptive under singleUrl
            // or when the streams do not cover it.
            if (singleUrl && kind == PlaybackSourceKind.ADAPTIVE || !streams.covers(kind, filter)) continue
            val source = when (kind) {
                PlaybackSourceKind.ADAPTIVE -> {
                    val playable = filter(streams.adaptiveVideo)
                    // Audio is probed only after a video URL answers; if either is missing, the
                    // next kind is tried.
                    val video = firstReachable(capped(playable, maxVideoHeight).sortedWith(order).map { it.url })
                    val audio = video?.let { firstReachable(streams.adaptiveAudio.sortedWith(order).map { it.url }) }
                    if (video != null && audio != null) TrailerPlaybackSource(video, audio) else null
                }
                PlaybackSourceKind.HLS_MANIFEST ->
                    firstReachable(streams.manifestUrls.sortedBy { it.second }.map { it.first })?.let { TrailerPlaybackSource(it) }
                PlaybackSourceKind.PROGRESSIVE ->
                    firstReachable(capped(streams.progressive, maxVideoHeight).sortedWith(order).map { it.url })?.let { TrailerPlaybackSource(it) }
            }
            if (source != null) return@withTimeout source
        }
        null
    }

    /** Candidates within [maxHeight], or all of them when every one is taller. */
    private fun capped(candidates: List<StreamCandidate>, maxHeight: Int) =
        candidates.filter { it.height <= maxHeight }.ifEmpty { candidates }

    private suspend fun watchConfig(videoId: String): WatchConfig {
        // No body and only the agent header, so this is a plain GET of the English page.
        val page = request("https://www.youtube.com/watch?v=$videoId&hl=en", BROWSER_AGENT, emptyMap(), null)
        // Takes the first quoted string value after the key; a key missing from the page yields
        // null, and player then leaves that value out.
        fun value(name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").find(page)?.groupValues?.get(1)
        return WatchConfig(value("INNERTUBE_API_KEY"), value("VISITOR_DATA"))
    }

    private suspend fun player(client: YouTubeClient, watch: WatchConfig, videoId: String): JSONObject {
        // Copies the client's context map and adds language and region; visitorData goes into both
        // the context and a header only when the page gave one.
        val context = JSONObject(client.context).put("hl", "en").put("gl", "US")
        watch.visitorData?.let { context.put("visitorData", it) }
        val body = JSONObject()
            .put("context", JSONObject().put("client", context))
            .put("videoId", videoId)
            .put("contentCheckOk", true)
            .put("racyCheckOk", true)
        val headers = buildMap {
            put("Content-Type", "application/json")
            put("X-YouTube-Client-Name", client.id)
            put("X-YouTube-Client-Version", client.version)
            put("Origin", "https://www.youtube.com")
            watch.visitorData?.let { put("X-Goog-Visitor-Id", it) }
        }
        // Without an api key the URL carries only prettyPrint=false.
        val key = watch.apiKey?.let { "&key=$it" }.orEmpty()
        return JSONObject(request("https://www.youtube.com/youtubei/v1/player?prettyPrint=false$key", client.userAgent, headers, body.toString()))
    }

    private fun signInRequired(answer: JSONObject): Boolean {
        val status = answer.optJSONObject("playabilityStatus") ?: return false
        // Either the LOGIN_REQUIRED status or a reason containing "sign in" in any letter case
        // counts.
        return status.optString("status") == "LOGIN_REQUIRED" || status.optString("reason").contains("sign in", ignoreCase = true)
    }

    private fun collect(streams: ClientStreams, client: YouTubeClient, answer: JSONObject) {
        // Answers whose status is not OK, including the empty answer from a failed request, add no
        // streams.
        if (answer.optJSONObject("playabilityStatus")?.optString("status") != "OK") return
        val data = answer.optJSONObject("streamingData") ?: return
        data.optString("hlsManifestUrl").takeIf { it.isNotBlank() }?.let { streams.manifestUrls += Triple(it, client.priority, client.key) }
        fun each(array: JSONArray?, block: (StreamCandidate, Boolean) -> Unit) {
            for (i in 0 until (array?.length() ?: 0)) {
                // The !! holds because a null array gives zero iterations.
                val format = array!!.optJSONObject(i) ?: continue
                // Formats with a signature cipher instead of a URL would need the player script.
                val url = format.optString("url").takeIf { it.startsWith("https://") } ?: continue
                val mime = format.optString("mimeType")
                val audio = mime.startsWith("audio/")
                val track = format.optJSONObject("audioTrack")
                val height = format.optInt("height")
                val fps = format.optInt("fps")
                // ext is the mime subtype before ';', so "video/mp4; codecs=..." gives mp4, and
                // audio mp4 is renamed m4a. Video score is height times 1000 plus fps: 1080 px at
                // 30 fps gives 1_080_030, so height dominates and fps breaks ties; audio scores by
                // bitrate. A format without audioTrack counts as the default track.
                block(
                    StreamCandidate(
                        url = url,
                        ext = mime.substringAfter('/').substringBefore(';').let { if (audio && it == "mp4") "m4a" else it },
                        codecs = videoCodecsParam(mime).orEmpty(),
                        width = format.optInt("width"),
                        height = height,
                        fps = fps,
                        audioLanguage = track?.optString("id").orEmpty().substringBefore('.'),
                        isDefaultAudioTrack = track?.optBoolean("audioIsDefault") ?: true,
                        hasN = parameters(URL(url).query.orEmpty()).containsKey("n"),
                        priority = client.priority,
                        score = if (audio) format.optLong("bitrate") else height * 1_000L + fps,
                    ),
                    audio,
                )
            }
        }
        // The audio flag is ignored here: every entry of formats goes to the progressive list.
        each(data.optJSONArray("formats")) { candidate, _ -> streams.progressive += candidate }
        each(data.optJSONArray("adaptiveFormats")) { candidate, audio ->
            if (audio) streams.adaptiveAudio += candidate else streams.adaptiveVideo += candidate
        }
    }

    /** The first of the best few [urls] that answers a one-byte range request, or null. */
    private suspend fun firstReachable(urls: List<String>): String? = coroutineScope {
        if (urls.isEmpty()) return@coroutineScope null
        val result = CompletableDeferred<String>()
        // Only the first PROBES (3) URLs are tried, each on the IO dispatcher in parallel; the
        // first to answer completes result, and later completions have no effect.
        val probes = urls.take(PROBES).map { url -> launch(Dispatchers.IO) { if (reachable(url)) result.complete(url) } }
        // Once every probe has finished without a winner, this fails result, so the await ends
        // instead of waiting forever.
        launch { probes.joinAll(); result.completeExceptionally(IOException("no stream answered")) }
        try {
            ReachableUrlAwait(result).run()
        } catch (_: IOException) {
            null
        } finally {
            // Stops the remaining probes and the watcher, so the scope can return as soon as a
            // winner is known.
            coroutineContext.cancelChildren()
        }
    }

    private fun reachable(url: String): Boolean = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = PROBE_TIMEOUT_MS; readTimeout = PROBE_TIMEOUT_MS
            // Asks for one byte only; a 200 or 206 answer counts as reachable, and any exception
            // counts as not reachable.
            setRequestProperty("Range", "bytes=0-0")
            setRequestProperty("User-Agent", BROWSER_AGENT)
        }
        try {
            connection.responseCode in 200..206
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private suspend fun request(url: String, agent: String, headers: Map<String, String>, body: String?): String = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx answer ends up as an HTTP error below.
            connectTimeout = 6_000; readTimeout = 8_000; instanceFollowRedirects = false
            setRequestProperty("User-Agent", agent)
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            // A body turns the request into a POST; without one it stays a GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Messages go through summarizeUrl, so the signed query stays out of them.
            if (code == 429) throw RateLimitedException("HTTP 429 for ${summarizeUrl(url)}")
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for ${summarizeUrl(url)}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Splits on '&' and decodes both name and value. A pair without '=' maps to an empty value,
     * and for a repeated name the last occurrence wins.
     */
    private fun parameters(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private companion object {
        /**
         * The 12 s bound covers the config fetch, all player calls and every probe together; each
         * probe gets 5 s to connect and 5 s to read.
         */
        const val EXTRACT_TIMEOUT_MS = 12_000L
        const val PROBE_TIMEOUT_MS = 5_000
        const val PROBES = 3
        val VIDEO_ID = Regex("[a-zA-Z0-9_-]{11}")
        const val BROWSER_AGENT = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

        /** Client profiles asked in parallel; a lower priority wins ties between their streams. */
        val CLIENTS = listOf(
            YouTubeClient(
                "android_vr", "28", "1.62.27",
                "com.google.android.apps.youtube.vr.oculus/1.62.27 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
                mapOf("clientName" to "ANDROID_VR", "clientVersion" to "1.62.27", "deviceMake" to "Oculus", "deviceModel" to "Quest 3", "androidSdkVersion" to 32, "osName" to "Android", "osVersion" to "12L"),
                0,
            ),
            YouTubeClient(
                "ios", "5", "20.10.4",
                "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)",
                mapOf("clientName" to "IOS", "clientVersion" to "20.10.4", "deviceMake" to "Apple", "deviceModel" to "iPhone16,2", "osName" to "iPhone", "osVersion" to "18.3.2.22D82"),
                1,
            ),
        )
    }
}

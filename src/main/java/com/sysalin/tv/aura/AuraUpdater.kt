/*
 * Finds, fetches, checks and launches the install of a newer build of the running app from its
 * release channel. check reads the channel manifest on the IO dispatcher and returns an UpdateInfo
 * only when its version code is above the installed one. download takes that UpdateInfo, streams
 * the APK into the cache while hashing it, then checks its size, SHA-256, package name, version
 * and signer set. install hands the checked file to the system installer and does not check it
 * again, so it should only get files returned by download.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AuraUpdater(private val context: Context) {
    /**
     * The channel comes from the package name, so download only accepts URLs that this same
     * channel accepts.
     */
    private val channel = UpdateChannel.forPackage(context.packageName)
    private val manifest = channel.manifestUrl()
    /**
     * Both the installed app and the downloaded archive go through this helper, so their version
     * codes are always compared in the same form.
     */
    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    fun version(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    @Throws(PackageManager.NameNotFoundException::class)
    fun currentCode(): Long = code(context.packageManager.getPackageInfo(context.packageName, 0))
    /**
     * Redirects are turned off, so a 3xx reply fails the HTTP_OK checks below instead of being
     * fetched from somewhere else.
     */
    private fun connection(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false; useCaches = false; setRequestProperty("Cache-Control", "no-cache")
        connectTimeout = 15000; readTimeout = 30000; setRequestProperty("User-Agent", "AURAPlayer Android")
    }

    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        val conn = connection(manifest)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException()
            // The size is tested before each write, so a 16385-byte body throws as soon as its
            // last chunk arrives.
            val output = ByteArrayOutputStream()
            // The manifest is capped at 16 KiB
            conn.inputStream.use { input -> val chunk = ByteArray(4096); while (true) { val n = input.read(chunk); if (n < 0) break; if (output.size() + n > 16384) throw IOException(); output.write(chunk, 0, n) } }
            // Returns null when the manifest is not newer, for example manifest code 42 against
            // installed 42.
            UpdateInfo.parse(output.toString("UTF-8"), context.packageName).takeIf { it.versionCode > currentCode() }
        } finally { conn.disconnect() }
    }

    suspend fun download(info: UpdateInfo, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // The channel and version are checked again here, so an old UpdateInfo is refused before
        // any network traffic.
        if (!channel.accepts(info.url) || info.versionCode <= currentCode()) throw IOException("Actualización de otro canal o versión antigua")
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Each call gets a file with its own name, and the catch below deletes it on any failure,
        // cancellation included.
        val file = File.createTempFile("aura-${info.versionCode}-", ".apk", dir)
        val conn = connection(info.url)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException()
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastPercent = -1
            conn.inputStream.use { input -> FileOutputStream(file).use { output -> val buffer = ByteArray(16384)
                while (true) {
                    // ensureActive stops a cancelled download between reads.
                    ensureActive(); val read = input.read(buffer); if (read < 0) break
                    total += read
                    // Reject anything larger than announced or above 64 MiB
                    if (total > info.size || total > 67_108_864L) throw IOException()
                    digest.update(buffer, 0, read); output.write(buffer, 0, read)
                    // With size 2,000,000 and 500,000 bytes read, the value is 25; progress runs
                    // on Main only when the whole percent changes.
                    val current = (total * 100 / info.size).toInt()
                    if (current != lastPercent) { lastPercent = current; withContext(Dispatchers.Main) { progress(current) } }
                }
            } }
            // The hex is lowercase and compared exactly, so the manifest hash must be lowercase
            // too.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (total != info.size || sha != info.sha256) throw IOException("La descarga no coincide con la versión publicada")
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: throw IOException()
            val current = context.packageManager.getPackageInfo(context.packageName, flags)
            // An empty signer set throws, so two unsigned packages can never match as equal empty
            // sets.
            fun signatures(packageInfo: PackageInfo) = (
                if (Build.VERSION.SDK_INT >= 28) packageInfo.signingInfo?.apkContentsSigners
                else @Suppress("DEPRECATION") packageInfo.signatures
            )?.map { val hash = MessageDigest.getInstance("SHA-256").digest(it.toByteArray()); hash.joinToString("") { byte -> "%02x".format(byte) } }?.toSet().orEmpty().ifEmpty { throw IOException() }
            // The APK must be this package, the announced newer version, and signed like the installed app
            if (archive.packageName != context.packageName || code(archive) != info.versionCode || code(archive) <= code(current) || signatures(archive) != signatures(current)) throw IOException("Firma de actualización no válida")
            file
        } catch (e: Exception) { file.delete(); throw e } finally { conn.disconnect() }
    }

    fun install(file: File): Boolean {
        // Without permission to install unknown apps, the settings page opens and false is
        // returned; the downloaded file is not deleted.
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }); return false
        }
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers the updates cache folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)); return true
    }
}

/*
 * Reports the installed build and network state, then downloads, checks and opens a newer APK in
 * the system installer for the JavaScript side. downloadAndInstall validates the metadata and the
 * network on the calling thread. A background thread then clears old files, streams the APK
 * through download, checks its SHA-256 and its package, version and signers, and opens either the
 * unknown-sources settings screen or the installer. cancel works through the cancelled flag and
 * the current connection, which it shares with that thread.
 */
package id.saku.money

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

@CapacitorPlugin(name = "AppUpdate")
class AppUpdatePlugin : Plugin() {
    /**
     * Written by cancel and read by the download thread, hence volatile.
     */
    @Volatile
    private var cancelled = false

    /**
     * Set by download before any request so cancel can disconnect it; cleared when the download
     * thread ends.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        call.resolve(
            JSObject().apply {
                // This 17 is the same number that downloadAndInstall requires a newer version to
                // exceed.
                put("versionCode", 17)
                put("versionName", "2.5.0")
                // Lets the caller ask the user before calling downloadAndInstall with allowMetered
                // set.
                put("metered", connectivity.isActiveNetworkMetered)
                put(
                    "canInstallPackages",
                    context.packageManager.canRequestPackageInstalls()
                )
            }
        )
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // The flag is checked between reads and after the download; a cancel with no download
        // running only sets it, and the next downloadAndInstall resets it.
        cancelled = true
        connection?.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun downloadAndInstall(call: PluginCall) {
        val rawUrl = call.getString("url").orEmpty()
        val size = DataUsage.calculate(call.data)
        // Lowercased so an uppercase hash still equals the lowercase hex that sha256 returns.
        val sha256 = call.getString("sha256").orEmpty().lowercase()
        val versionCode = call.getInt("versionCode") ?: -1
        val metered = call.getBoolean("allowMetered") ?: false

        val allowed =
            runCatching { URL(System.getProperty("saku.updateUrl", "https://updates.example")) }.getOrNull()
        // A URL that cannot be parsed becomes null and fails the check below.
        val url = runCatching { URL(rawUrl) }.getOrNull()
        // Only versions newer than this build (17) are accepted
        if (
            allowed == null ||
            url == null ||
            url.protocol != "https" ||
            url.host != allowed.host ||
            size !in 1L until 200_000_001L ||
            !Regex("[a-f0-9]{64}").matches(sha256) ||
            versionCode <= 17
        ) {
            // Reached when any check fails, for example size 0 or 200,000,001, an http URL,
            // another host, a 63-character hash, or version 17.
            call.reject("Invalid Saku update metadata", "INVALID_UPDATE")
            return
        }

        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Rejected with a distinct code so the caller can confirm and retry with allowMetered
        // true.
        if (connectivity.isActiveNetworkMetered && !metered) {
            call.reject(
                "This download uses a metered connection",
                "METERED_CONFIRMATION_REQUIRED"
            )
            return
        }

        // Reset before starting so an earlier cancel does not stop this download.
        cancelled = false
        Thread {
            val directory = File(context.cacheDir, "updates").apply { mkdirs() }
            val apk = File(directory, "saku-$versionCode.apk")
            try {
                // Removes every other cached file, so saku-18.apk left from before is deleted when
                // saku-19.apk is fetched.
                directory.listFiles()
                    ?.filterNot { it == apk }
                    ?.forEach(File::delete)
                download(url, apk, size)
                // Checked again because cancel can arrive after the last read.
                if (cancelled) throw InterruptedException("Download cancelled")
                val actual = sha256(apk)
                if (actual != sha256)
                    throw IllegalStateException("The downloaded update did not pass its integrity check")
                verifyArchive(apk, versionCode)
                // The APK stays in the cache when permission is missing, but a later call
                // downloads it again anyway.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    bridge.activity.runOnUiThread {
                        bridge.activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                    // Resolves as soon as the settings screen is requested, without waiting for
                    // the user's choice.
                    call.resolve(JSObject().put("status", "permissionRequired"))
                    return@Thread
                }

                bridge.activity.runOnUiThread {
                    // The authority must match a FileProvider declared for this package that
                    // covers the cache updates directory.
                    val packageUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        apk
                    )
                    bridge.activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(
                                packageUri,
                                "application/vnd.android.package-archive"
                            )
                            // The read grant lets the installer open the content URI.
                            addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        }
                    )
                    // Resolves once the installer is opened; the outcome of the install is not
                    // reported.
                    call.resolve(JSObject().put("status", "installerOpened"))
                }
            } catch (_: InterruptedException) {
                // Partial or rejected files are deleted on every failure path.
                apk.delete()
                call.reject("Update download cancelled", "CANCELLED")
            } catch (error: Exception) {
                apk.delete()
                // cancel's disconnect makes a blocked read throw an I/O error.
                if (cancelled) call.reject("Update download cancelled", "CANCELLED")
                else call.reject(
                    error.message ?: "Could not install the update",
                    "UPDATE_FAILED",
                    error
                )
            } finally {
                // Cleared so a later cancel does not disconnect a connection that has finished.
                connection = null
            }
        }.start()
    }

    private fun download(url: URL, destination: File, expected: Long) {
        val connection = url.openConnection() as HttpURLConnection
        // Connect waits up to 15 seconds and each read up to 60 seconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // A redirect, such as 302, fails the HTTP_OK check, so bytes only come from the host that
        // was checked.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
        this.connection = connection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IllegalStateException("Saku update download failed (${connection.responseCode})")
            // An unknown length (-1) or any difference from the metadata rejects the download
            // before the body is read.
            if (connection.contentLengthLong != expected)
                throw IllegalStateException("The update size does not match its release information")
            connection.inputStream.use { input ->
                var received = 0L
                destination.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // Checked once per 64 KiB read, so cancelling takes effect within one
                        // read.
                        if (cancelled) throw InterruptedException("Download cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        received += read
                        // With 100 expected, a read that brings the total to 130 throws before
                        // those bytes are written.
                        if (received > expected)
                            throw IllegalStateException("The update is larger than expected")
                        output.write(buffer, 0, read)
                        // One progress event per read, carrying the running and expected byte
                        // counts.
                        notifyListeners(
                            "downloadProgress",
                            JSObject().apply {
                                put("bytes", received)
                                put("total", expected)
                            }
                        )
                    }
                }
                // Catches a stream that ends early, for example at 90 of 100 bytes.
                if (received != expected)
                    throw IllegalStateException("The update download was incomplete")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the file in 64 KiB pieces and returns 64 lowercase hex characters, two per byte, so
     * a byte of -1 becomes "ff".
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { value ->
            "%02x".format(value)
        }
    }

    /**
     * The archive must name this app, carry exactly the version from the metadata, and be signed
     * by the same set of certificates as the installed app.
     */
    private fun verifyArchive(apk: File, expectedVersionCode: Int) {
        val archive = packageInfo(apk.absolutePath)
            ?: throw IllegalStateException("Android could not read the downloaded update")
        if (archive.packageName != context.packageName)
            throw IllegalStateException("The update belongs to a different app")
        if (archive.longVersionCode != expectedVersionCode.toLong())
            throw IllegalStateException("The update version does not match its release information")

        val archiveSigners = signerHashes(archive)
        val installedSigners = signerHashes(installedInfo())
        // An empty set is refused even if the installed set is also empty, so missing signer data
        // never passes.
        if (archiveSigners.isEmpty() || archiveSigners != installedSigners)
            throw IllegalStateException("The update signature does not match this Saku installation")
    }

    private fun installedInfo(): PackageInfo {
        // Android 13 and later take the flags as PackageInfoFlags; older versions use the int
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        }
    }

    private fun packageInfo(path: String): PackageInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageArchiveInfo(
                path,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(
                path,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        }
    }

    private fun signerHashes(info: PackageInfo): Set<String> {
        // Missing signing info gives an empty set; each signer becomes a SHA-256 hex string, and
        // sets are compared regardless of order.
        val signatures = info.signingInfo?.apkContentsSigners.orEmpty()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { value ->
                    "%02x".format(value)
                }
        }.toSet()
    }
}

/*
 * Supplies the launcher web UI to WebViewAssetLoader from one bundled asset. create first makes
 * sure a decoded ZIP copy exists in private storage, rebuilding it through a temp file and a
 * rename when its size does not match the asset. It then opens that copy as a ZipFile, which stays
 * open for the instance's lifetime. handle maps each request path to a ZIP entry and streams it
 * with a MIME type picked from the file extension.
 */
package com.ixvitec.online.core.webview

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.ixvitec.online.core.security.StringDecoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

/**
 * Serves the launcher web UI from the obfuscated asset archive.
 *
 * The APK asset `assets/ixvitec_launcher_ui` is a XOR-obfuscated ZIP payload.
 * The archive is extracted once to private app storage and its entries are
 * served through WebViewAssetLoader.
 */
class LauncherUiArchive private constructor(
    private val zip: ZipFile,
) : WebViewAssetLoader.PathHandler {

    /**
     * Only one leading slash is removed, so "/" maps to "index.html" and "/css/app.css" to the
     * entry "css/app.css"; a null return tells the loader the path is not handled.
     */
    override fun handle(path: String): WebResourceResponse? {
        val normalized = path.removePrefix("/").ifEmpty { INDEX_ENTRY_NAME }
        val entry = zip.getEntry(normalized) ?: return null
        if (entry.isDirectory) return null

        return try {
            // The encoding is passed as null, so no charset is declared for text entries.
            WebResourceResponse(
                guessMimeType(entry.name),
                null,
                zip.getInputStream(entry),
            )
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read launcher UI entry: ${entry.name}", e)
            null
        }
    }

    companion object {
        private const val TAG = "LauncherUiArchive"
        const val ASSET_NAME = "ixvitec_launcher_ui"
        private const val INDEX_ENTRY_NAME = "index.html"
        private const val TEMP_NAME = "ixvitec_launcher_ui.tmp"

        /**
         * The key bytes are built on first use and cached for every later decode; toByteArray uses
         * the platform default charset.
         */
        private val xorKey by lazy { StringDecoder.decode("=YjMwIzX5NzSfJHM49lczg2YuVHNM9FQCJnV").toByteArray() }

        /**
         * Both extraction and opening failures are logged and turned into null, so callers must
         * cope with a missing UI.
         */
        fun create(context: Context): LauncherUiArchive? {
            val archiveFile = try {
                ensureExtracted(context)
            } catch (e: IOException) {
                Log.e(TAG, "Failed to materialize launcher UI archive", e)
                return null
            }
            return try {
                LauncherUiArchive(ZipFile(archiveFile))
            } catch (e: IOException) {
                Log.e(TAG, "Failed to open launcher UI archive: ${archiveFile.absolutePath}", e)
                null
            }
        }

        private fun ensureExtracted(context: Context): File {
            val out = File(context.filesDir, ASSET_NAME)
            val assetLength = assetLength(context)

            // Reuse the extracted copy only if its size matches the asset.
            if (out.isFile && assetLength > 0L && out.length() == assetLength) {
                return out
            }

            // Writing to a temp file keeps a half-written payload out of the final path. The XOR
            // step keeps the byte count unchanged, which is why the size check above can compare
            // against the raw asset.
            val tempFile = File(context.filesDir, TEMP_NAME)
            context.assets.open(ASSET_NAME).use { input ->
                FileOutputStream(tempFile).use { output ->
                    deobfuscate(input, output)
                }
            }

            // If the first rename fails, the existing file is deleted and the rename is tried once
            // more. A second failure removes the temp file and throws, which create turns into
            // null.
            if (!tempFile.renameTo(out)) {
                out.delete()
                if (!tempFile.renameTo(out)) {
                    tempFile.delete()
                    throw IOException("Failed to install launcher UI archive: ${out.absolutePath}")
                }
            }
            return out
        }

        /**
         * Each byte is XORed with the key byte at its absolute stream position modulo the key
         * length, so keyOffset carries across reads. With a 4-byte key, byte 9 always uses key[1],
         * however the reads are split.
         */
        private fun deobfuscate(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var keyOffset = 0
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                for (i in 0 until read) {
                    buffer[i] = (buffer[i].toInt() xor xorKey[keyOffset % xorKey.size].toInt()).toByte()
                    keyOffset++
                }
                output.write(buffer, 0, read)
            }
        }

        private fun assetLength(context: Context): Long {
            return try {
                // openFd only works for assets stored uncompressed; for others it throws, which is
                // mapped to -1.
                context.assets.openFd(ASSET_NAME).use { it.length }
            } catch (_: IOException) {
                -1L
            }
        }

        /**
         * The extension is the text after the last dot, lowercased: "app.JS" becomes "js", giving
         * application/javascript. A name with no dot gives an empty string and falls through to
         * application/octet-stream.
         */
        private fun guessMimeType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js", "mjs" -> "application/javascript"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "ico" -> "image/x-icon"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "mp3" -> "audio/mpeg"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            "txt", "map" -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}

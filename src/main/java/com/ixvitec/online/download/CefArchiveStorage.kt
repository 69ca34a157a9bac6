/*
 * Keeps one downloaded zip archive in the app's private files directory, together with
 * per-generation temporary copies of it. A caller downloads into temporaryArchiveFile, checks it
 * with validate, then moves it into place with install. isReady runs the same validation on the
 * installed file. A valid archive is a readable zip holding a non-empty index.html.
 */
package com.ixvitec.online.download

import android.content.Context

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

object CefArchiveStorage {
    const val ARCHIVE_FILE_NAME = "ixvitec_ui"
    const val TEMP_ARCHIVE_FILE_NAME = "$ARCHIVE_FILE_NAME.download"
    private const val INDEX_ENTRY_NAME = "index.html"

    @JvmStatic
    fun archiveFile(context: Context): File =
        File(context.filesDir, ARCHIVE_FILE_NAME)

    /**
     * Each generation gets its own suffix, e.g. generation 3 gives "ixvitec_ui.download.3", so a
     * late callback from an older download never touches a newer download's file.
     */
    fun temporaryArchiveFile(context: Context, generation: Long): File =
        File(context.filesDir, "$TEMP_ARCHIVE_FILE_NAME.$generation")

    /**
     * Matches by name prefix, so the temporary file of every generation except current is deleted;
     * if the directory listing fails and returns null, nothing is deleted.
     */
    fun cleanTemporaryArchives(context: Context, current: File? = null) {
        context.filesDir
            .listFiles { file ->
                file.name.startsWith(TEMP_ARCHIVE_FILE_NAME) && file != current
            }
            ?.forEach { it.delete() }
    }

    fun isReady(context: Context): Boolean = try {
        validate(archiveFile(context))
        true
    } catch (_: IOException) {
        false
    }

    @Throws(IOException::class)
    fun validate(file: File) {
        if (!file.isFile || file.length() == 0L) {
            throw IOException("CEF archive is missing or empty: ${file.absolutePath}")
        }

        ZipFile(file).use { zip ->
            val index = zip.getEntry(INDEX_ENTRY_NAME)
            // Only a size of exactly zero is rejected here; an entry whose size is unknown (-1)
            // passes and is still read in full below.
            if (index == null || index.isDirectory || index.size == 0L) {
                throw IOException("CEF archive does not contain a valid $INDEX_ENTRY_NAME")
            }

            zip.getInputStream(index).use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (input.read(buffer) != -1) {
                    // Reading streams all compressed data and forces CRC verification.
                }
            }
        }
    }

    @Throws(IOException::class)
    fun install(temporaryFile: File, targetFile: File) {
        // An atomic rename means the target is either the old archive or the complete new one;
        // when the filesystem refuses it, a plain replacing move is used instead.
        try {
            Files.move(
                temporaryFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                temporaryFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    fun deleteLegacyFiles(context: Context) {
        val external = context.getExternalFilesDir(null) ?: return
        File(external, "cef").deleteRecursively()
        File(external, "cef_build.zip").delete()
    }
}

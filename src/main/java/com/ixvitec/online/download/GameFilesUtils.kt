package com.ixvitec.online.download

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.ixvitec.online.core.bridge.UiManager
import com.ixvitec.online.core.modal.ModalButton
import com.ixvitec.online.core.modal.ModalPayload
import com.ixvitec.online.core.modal.TextBlock
import com.ixvitec.online.download.database.GameFilesDatabase
import com.ixvitec.online.download.models.GameFileInfo

import java.io.File

import kotlin.io.relativeTo
import kotlin.io.walkBottomUp
import kotlin.io.walkTopDown

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Object GameFilesUtils - утилитарный класс для работы с игровыми файлами.
 *
 * Предоставляет высокоуровневые функции для:
 * - Запуска верификации файлов
 * - Отмены верификации
 * - Подтверждения и выполнения очистки игровых файлов
 *
 * UI-взаимодействия (Toast, Modal) выполняются через UiManager.
 */
object GameFilesUtils {

    private const val TAG = "GameFilesUtils"
    const val EXTRA_FULL_INTEGRITY = "extra_full_integrity"

    /**
     * Инвалидирует id-кэш моделей (MINFO.BIN / CINFO.BIN в корне external-хранилища
     * и в папке MODELS), если среди изменённых файлов есть архив `.vrpk` или `.img`.
     *
     * Best-effort: неудачное удаление только логируется, исключение не бросается.
     */
    fun invalidateModelInfoCache(context: Context, changedFiles: List<GameFileInfo>) {
        // Трогаем хранилище только при наличии хотя бы одного .vrpk/.img среди изменённых
        if (changedFiles.none { it.path.lowercase().let { p -> p.endsWith(".vrpk") || p.endsWith(".img") } }) {
            return
        }
        // Without external storage there is nothing to invalidate, so the method returns silently.
        val externalRoot = context.getExternalFilesDir(null) ?: return
        // Папка MODELS в корне external-хранилища (имя без учёта регистра)
        val modelsDir = externalRoot.listFiles()
            ?.firstOrNull { it.isDirectory && it.name.equals("MODELS", ignoreCase = true) }
        val candidateFiles = listOf("MINFO.BIN", "CINFO.BIN")
        val dirsToSearch = listOfNotNull(externalRoot, modelsDir)
        for (dir in dirsToSearch) {
            val entries = dir.listFiles() ?: continue
            for (infoFile in entries) {
                if (candidateFiles.none { it.equals(infoFile.name, ignoreCase = true) }) continue
                // Имя сравнивается без учёта регистра, удаляется именно файл из listFiles()
                if (infoFile.delete()) Log.d(TAG, "Model id-cache invalidated (archive update): ${infoFile.name}")
                else Log.w(TAG, "Failed to invalidate model id-cache: ${infoFile.name}")
            }
        }
    }

    /**
     * Запускает службу верификации файлов в фоновом режиме.
     */
    fun startVerification(context: Context) {
        startVerificationInternal(context, fullIntegrity = false)
    }

    fun startFullVerification(context: Context) {
        startVerificationInternal(context, fullIntegrity = true)
    }

    private fun startVerificationInternal(context: Context, fullIntegrity: Boolean) {
        Log.d(TAG, "Launching DownloadService for file verification (fullIntegrity=$fullIntegrity)")
        val intent = Intent(context, DownloadService::class.java).apply {
            action = DownloadService.ACTION_START_VERIFICATION
            putExtra(EXTRA_FULL_INTEGRITY, fullIntegrity)
        }
        try {
            // Any start failure is caught and shown as a toast, so callers never get an exception
            // from here.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start DownloadService", e)
            UiManager.showToast("Помилка запуску перевірки файлів гри. Спробуйте перезайти в гру.", "error")
        }
    }

    /**
     * Отправляет запрос на отмену текущей верификации файлов
     */
    fun cancelVerification(context: Context) {
        Log.d(TAG, "Cancelling DownloadService")
        val intent = Intent(context, DownloadService::class.java).apply {
            action = DownloadService.ACTION_CANCEL_DOWNLOAD
        }
        context.startService(intent)
    }

    /**
     * Подтверждает и выполняет очистку файлов игры.
     * Показывает модальное подтверждение; после попытки удаления (успешной или нет)
     * перезапускает обычную верификацию файлов. При отмене ничего не делает.
     */
    suspend fun confirmAndClearGameFiles(context: Context) {
        val modalPayload = ModalPayload(
            title = "Очищення файлів гри",
            blocks = listOf(TextBlock("Ви впевнені, що хочете видалити всі файли гри? Їх доведеться завантажити знову.")),
            buttons = listOf(ModalButton(id = 1, color = "red", children = "Так, видалити"), ModalButton(id = 0, color = "default", children = "Скасувати"))
        )

        val modalResponse = UiManager.showModalAndWait(modalPayload)

        // The button id can come back as a number or as a quoted string, so surrounding quotes are
        // trimmed before comparing. A null response counts as a cancel, like any id other than
        // "1".
        val buttonIdStr = modalResponse?.buttonId?.toString()?.trim('"')
        if (buttonIdStr != "1") {
            Log.d(TAG, "Cache cleanup cancelled by user")
            return
        }

        Log.d(TAG, "User confirmed cache cleanup, deleting game files")

        val result = runCatching { clearGameFiles(context) }

        result.onSuccess { deletedCount ->
            Log.d(TAG, "Game files cleared, $deletedCount files deleted")
            UiManager.showToast("Файли гри успішно видалено!", "success")
        }

        result.onFailure { error ->
            Log.e(TAG, "Failed to clear game files", error)
            UiManager.showToast("Не вдалося видалити файли гри. Спробуйте ще раз.", "error")
        }

        // This runs after both success and failure, so the regular check restarts whether or not
        // deletion finished.
        startVerification(context)
    }

    /**
     * Выполняет очистку всех файлов игры.
     */
    suspend fun clearGameFiles(context: Context): Int = withContext(Dispatchers.IO) {
        // This only asks the service to stop and does not wait for it, so files are deleted while
        // the service may still be shutting down.
        cancelVerification(context)

        // An exception here reaches the runCatching in confirmAndClearGameFiles and produces the
        // error toast.
        val targetDir = context.getExternalFilesDir(null) ?: throw Exception("Зовнішнє сховище недоступне")
        var deletedFilesCount = 0

        // Only files are deleted in this pass. Directories are handled below, once their contents
        // are gone.
        targetDir.walkTopDown()
            .filter { it.isFile }
            .forEach { file ->
                // Сохраняем настройки игрока (SAMP/player_settings)
                if (isUserSettingsFile(file, targetDir)) {
                    Log.d(TAG, "Preserving user setting: ${file.relativeTo(targetDir).path}")
                    return@forEach
                }
                if (file.delete()) {
                    deletedFilesCount++
                    Log.d(TAG, "Deleted: ${file.relativeTo(targetDir).path}")
                } else {
                    Log.w(TAG, "Failed to delete: ${file.relativeTo(targetDir).path}")
                }
            }

        // Удаляем пустые папки (кроме корневой)
        targetDir.walkBottomUp()
            .filter { it.isDirectory && it != targetDir }
            .forEach { dir ->
                if (dir.listFiles()?.isEmpty() == true) {
                    // Bottom-up order checks children before parents, so a tree emptied by the
                    // pass above collapses fully. Directories still holding preserved settings
                    // stay non-empty and are kept. A failed delete is ignored.
                    dir.delete()
                }
            }

        // This is reached only if both passes above did not throw, so hash records are dropped
        // together with the files they describe.
        val db = GameFilesDatabase.getDatabase(context)
        db.fileHashDao().clearAll()
        Log.d(TAG, "File hashes DB cleared")

        Log.d(TAG, "clearGameFiles complete: $deletedFilesCount files deleted")
        return@withContext deletedFilesCount
    }

    /**
     * Возвращает true, если файл относится к настройкам игрока (SAMP/player_settings).
     * Обратные слеши в относительном пути заменяются на '/' перед сравнением.
     */
    internal fun isUserSettingsFile(file: File, targetDir: File): Boolean {
        // The trailing "/" makes a path like "SAMP/player_settings_old/x" fail the match. The
        // match is case-sensitive. Example: "SAMP\player_settings\a.cfg" becomes
        // "SAMP/player_settings/a.cfg" and is preserved.
        val relPath = file.relativeTo(targetDir).path.replace('\\', '/')
        return relPath.startsWith("$USER_SETTINGS_DIR/")
    }

    private const val USER_SETTINGS_DIR = "SAMP/player_settings"

}

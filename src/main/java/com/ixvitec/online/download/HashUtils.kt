package com.ixvitec.online.download

import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Object HashUtils - утилита для расчета хэшей файлов.
 *
 * Предоставляет методы для расчета SHA-256 и CRC32 хэшей файлов.
 * Использует буфер размером 256 КБ.
 */
object HashUtils {

    private const val TAG = "HashUtils"
    private const val BUFFER_SIZE = 256 * 1024 // 256 KB

    /**
     * Вычисляет SHA-256 хэш файла.
     *
     * @param file Файл для расчета хэша
     * @return Hex строка SHA-256 хэша (64 символа) или null при ошибке
     */
    fun calculateSHA256(file: File): String? {
        if (!file.exists() || !file.isFile) {
            Log.w(TAG, "File does not exist or is not a file: ${file.absolutePath}")
            return null
        }

        return try {
            FileInputStream(file).use { inputStream ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int

                // read returns -1 at end of file. The last chunk may be shorter than the buffer,
                // so only bytesRead bytes are fed in.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }

                val hashBytes = digest.digest()
                // For a Byte, "%02x" prints the unsigned value, so -1 becomes "ff". 32 digest
                // bytes give 64 lowercase hex characters.
                hashBytes.joinToString("") { "%02x".format(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating SHA-256 for ${file.name}", e)
            null
        }
    }

    /**
     * Вычисляет CRC32 хэш файла.
     *
     * @param file Файл для расчета хэша
     * @return Hex строка CRC32 хэша (8 символов) или null при ошибке
     */
    fun calculateCRC32(file: File): String? {
        if (!file.exists() || !file.isFile) {
            Log.w(TAG, "File does not exist or is not a file: ${file.absolutePath}")
            return null
        }

        return try {
            FileInputStream(file).use { inputStream ->
                val crc32 = java.util.zip.CRC32()
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    crc32.update(buffer, 0, bytesRead)
                }

                "%08x".format(crc32.value)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating CRC32 for ${file.name}", e)
            null
        }
    }

    /**
     * Проверяет хэш файла на соответствие ожидаемому значению.
     *
     * @param file Файл для проверки
     * @param expectedHash Ожидаемый хэш
     * @param algorithm Алгоритм хэширования ("sha256" или "crc32")
     * @return true, если хэши совпадают
     */
    fun verifyFileHash(file: File, expectedHash: String, algorithm: String): Boolean {
        // The algorithm name is case-insensitive. An unknown name returns false without opening
        // the file.
        val actualHash = when (algorithm.lowercase()) {
            "sha256" -> calculateSHA256(file)
            "crc32" -> calculateCRC32(file)
            else -> {
                Log.w(TAG, "Unknown hash algorithm: $algorithm")
                return false
            }
        }

        // A missing file or a read error both end up here as a plain mismatch.
        if (actualHash == null) {
            return false
        }

        // The comparison ignores case, so uppercase expected hashes match the lowercase output.
        val matches = actualHash.equals(expectedHash, ignoreCase = true)
        if (!matches) {
            Log.d(TAG, "Hash mismatch for ${file.name}: expected=$expectedHash, actual=$actualHash")
        }

        return matches
    }
}

/*
 * Room data access for the file_hashes table, keyed by file path; every call is a suspend
 * function, so it runs from a coroutine.
 */
package com.ixvitec.online.download.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixvitec.online.download.database.entities.FileHashEntity

@Dao
interface FileHashDao {
    /**
     * Returns null when no row has this path.
     */
    @Query("SELECT * FROM file_hashes WHERE filePath = :filePath")
    suspend fun getFileHash(filePath: String): FileHashEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFileHash(fileHash: FileHashEntity)
    
    /**
     * REPLACE overwrites the existing row for a path instead of failing, as the single-row save
     * does.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFileHashes(fileHashes: List<FileHashEntity>)
    
    @Query("SELECT * FROM file_hashes")
    suspend fun getAllHashes(): List<FileHashEntity>
    
    @Query("DELETE FROM file_hashes WHERE filePath = :filePath")
    suspend fun deleteFileHash(filePath: String)
    
    @Query("DELETE FROM file_hashes")
    suspend fun clearAll()
}

/*
 * Room row for one file_hashes entry, keyed by filePath, storing the hash, its algorithm and file
 * metadata.
 */
package com.ixvitec.online.download.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "file_hashes")
data class FileHashEntity(
    @PrimaryKey
    val filePath: String,
    val hash: String,
    val lastModified: Long,
    val size: Long,
    val hashAlgorithm: String,
    val lastChecked: Long = System.currentTimeMillis()
)

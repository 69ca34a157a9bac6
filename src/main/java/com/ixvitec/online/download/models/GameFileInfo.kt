package com.ixvitec.online.download.models

import kotlinx.serialization.Serializable

/**
 * 游戏文件信息模型
 */
@Serializable
data class GameFileInfo(
    /**
     * 文件路径
     */
    val path: String,
    
    /**
     * 文件大小（字节）
     */
    val size: Long,
    
    /**
     * 哈希算法名称
     */
    val hash_algorithm: String,
    
    /**
     * 文件哈希值
     */
    val hash: String
)

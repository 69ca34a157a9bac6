package com.ixvitec.online.download.models

import kotlinx.serialization.Serializable

/**
 * 游戏文件配置模型
 */
@Serializable
data class GameFilesConfig(
    /**
     * 配置文件版本号
     */
    val version: Long,
    
    /**
     * 文件总数
     */
    val total_files: Int,
    
    /**
     * 文件列表
     */
    val files: List<GameFileInfo>
)

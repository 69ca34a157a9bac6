/*
 * Names the config loading step that a ConfigLoadError's stage refers to.
 */
package com.ixvitec.online.core.config

enum class ConfigLoadStage {
    API_CDN_LIST,
    CDN_CONFIG,
}

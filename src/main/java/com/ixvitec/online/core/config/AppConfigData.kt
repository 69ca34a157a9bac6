/*
 * Holds the app's top-level configuration as nullable fields; @Keep stops code shrinking from
 * removing or renaming the class or its properties.
 */
package com.ixvitec.online.core.config

import androidx.annotation.Keep

@Keep
data class AppConfigData(
    val appWeb: AppWebConfig?,
    val cefBuildTime: Long?,
    val maintenance: Boolean?,
    val googlePlayBlocked: Boolean?,
    val gpMinVersionCode: Int? = null,
    val socials: SocialsConfig?,
    val keys: KeysConfig?,
    val legal: LegalConfig? = null,
    val siteUrl: String? = null,
)

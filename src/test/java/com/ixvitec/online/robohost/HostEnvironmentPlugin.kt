package com.ixvitec.online.robohost

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before Robolectric creates the launcher's Application, whose onCreate already loads the
 * config from the API setting and opens the encrypted token store.
 */
class HostEnvironmentPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = LauncherHost.prepareProcess()
}

/*
 * Holds app-wide compile-time constants; as const values they are inlined wherever they are read.
 */
package com.lansanex.prochrono.app

public object AppConfig {
    const public val DEBUG = false
    const public val AUTO_VELOCITIES = 0
    const public val BT_DISABLED_WARNING_TIMEOUT = 30000
    const public val ENABLE_DEMO_CHRONOGRAPH = false

    const public val CHRONOGRAPH_NAME = "Digital Link"
}

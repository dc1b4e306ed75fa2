package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigProvider
import com.install4j.jdk.JdkInfo

/**
 * Config provider of module lists: also names the JDK whose modules can be chosen.
 */
interface JdkSourceConfigProvider : ConfigProvider {
    val jdkSourceConfig: JdkInfo
}

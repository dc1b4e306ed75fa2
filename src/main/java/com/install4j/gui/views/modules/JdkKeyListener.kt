package com.install4j.gui.views.modules

import com.install4j.gui.Project
import com.install4j.gui.views.common.ReleaseFieldBase

/**
 * Marks the project modified when the typed JDK release differs from the stored one.
 */
class JdkKeyListener(project: Project, private val panel: JdkReleasePanel) : ReleaseFieldBase(project) {
    override fun getRelease(): String = JreBundlesStep.getJreBundlesConfig(panel.step).getJdkRelease(false)
}

package com.install4j.jrebundle;

import com.install4j.config.ProjectSettings;
import com.melmedor.core.ProcessingException;

/**
 * Work done on the settings of a project and of every project it references.
 */
public interface BundleProcessor {
    void process(ProjectSettings settings) throws ProcessingException;
}

package com.install4j.jdk

import com.install4j.config.options.ModuleSettings.JmodEntry

/**
 * The module name of a JMOD entry, e.g. "java.sql" for "/x/java.sql.jmod".
 */
fun JmodEntry.getModuleName(): String = ModuleInfoParser.getModuleName(this)

/**
 * The file name of a JMOD entry, e.g. "java.sql.jmod".
 */
fun JmodEntry.getModuleFileName(): String = ModuleInfoParser.getModuleFileName(this)

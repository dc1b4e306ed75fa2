/*
 * Forwards JdkInfo calls to the wrapped config; subclasses supply the local directory.
 */
package com.install4j.jdk

abstract class DelegatingJdkSourceConfig(jdkSourceConfig: JdkInfo) : JdkInfo by jdkSourceConfig, LocalJdkInfo

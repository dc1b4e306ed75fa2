/*
 * Combines the install4j unattended progress implementation with the JDK ProgressReporter
 * contract.
 */
package com.install4j.jdk

import com.install4j.api.context.DefaultUnattendedProgressInterface

abstract class DefaultJdkProgress : DefaultUnattendedProgressInterface(), ProgressReporter

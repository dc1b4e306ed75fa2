package com.welneria.internal.xml

import java.beans.DefaultPersistenceDelegate

/**
 * Writes an ExternalFile as a call of its constructor with the path.
 */
object ExternalFilePersistenceDelegate : DefaultPersistenceDelegate(arrayOf("path"))

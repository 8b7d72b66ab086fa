package de.brivoto.clippanel

/** Error with a user-facing message-resource id. */
open class BackupError(val res: Int) : Exception()

/*
 * Sync failure that carries a status string alongside its message.
 */
package app.lft.core

class SyncException(val status: String, message: String) : Exception(message)

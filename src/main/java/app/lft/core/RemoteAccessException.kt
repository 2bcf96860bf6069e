/*
 * Remote-access failure that carries a status string beside the message.
 */
package app.lft.core

class RemoteAccessException(val status: String, message: String) : Exception(message)

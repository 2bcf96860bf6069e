/*
 * An exception type that carries only a message.
 */
package app.lft.core

class TransferFailedException(message: String) : Exception(message)

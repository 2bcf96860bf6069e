/*
 * Raised on unexpected reply frames; PowerClient rewraps it as PowerException "error".
 */
package app.lft.core

class ProtocolException(message: String) : Exception(message)

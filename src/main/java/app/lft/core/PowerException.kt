/*
 * Power failure carrying a status code such as "offline", "unsupported" or "forbidden".
 */
package app.lft.core

class PowerException(val status: String, message: String) : Exception(message)

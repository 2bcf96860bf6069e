/*
 * Describes one network interface by MAC, name, kind, optional IP and an integer prefix.
 */
package app.lft.core

data class WakeNic(
    val mac: String,
    val name: String,
    val kind: String,
    val ip: String?,
    val prefix: Int,
)

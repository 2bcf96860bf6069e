package app.lft.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** Alamat IPv4 sebuah interface lokal beserta prefiks dan alamat broadcast-nya. */
class LocalAddress(
    val nif: NetworkInterface,
    val address: Inet4Address,
    val prefix: Int,
    val broadcast: InetAddress?,
) {
    /** Apakah [ip] berada di subnet alamat ini. */
    fun contains(ip: Inet4Address): Boolean = WakeOnLan.sameSubnet(address.hostAddress, ip.hostAddress, prefix)
}

object Net {
    /** Interface yang menyala, bukan loopback, dan mendukung multicast, dengan tiap alamat IPv4-nya. */
    fun usable(): List<LocalAddress> =
        (NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList())
            .filter { runCatching { it.isUp && !it.isLoopback && it.supportsMulticast() }.getOrDefault(false) }
            .flatMap { nif ->
                nif.interfaceAddresses.mapNotNull { ia ->
                    (ia.address as? Inet4Address)?.let { LocalAddress(nif, it, ia.networkPrefixLength.toInt(), ia.broadcast) }
                }
            }
}

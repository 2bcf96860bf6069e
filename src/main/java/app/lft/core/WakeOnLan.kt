/*
 * Builds Wake-on-LAN magic packets and sends them by UDP broadcast. plan takes WakeNic entries,
 * such as those localNics returns, plus the target's last known address, and yields a deduplicated
 * list of (bind address, destination) pairs. send then repeats that whole list for several rounds.
 * Subnet tests and directed broadcasts both work octet by octet from a prefix length through mask.
 */
package app.lft.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

object WakeOnLan {
  /**
   * plan adds each destination on both ports in this order, 9 before 7.
   */
  val PORTS = intArrayOf(9, 7)

  fun parseMac(text: String?): ByteArray? {
    if (text.isNullOrBlank()) return null
    // Separators may appear anywhere, so "aa-bb-cc-dd-ee-01" and "aabb.ccdd.ee01" both leave
    // twelve characters.
    val hex = text.filter { it !in ":-. " }
    if (hex.length != 12 || hex.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
    // Byte i comes from characters 2i and 2i+1, so "aa-bb-cc-dd-ee-01" gives AA BB CC DD EE 01.
    val m = ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    // reject the all-zero and the broadcast address
    if (m.all { it == 0.toByte() } || m.all { it == 0xFF.toByte() }) return null
    return m
  }

  /**
   * Gives uppercase and colon-separated output, e.g. AA:BB:CC:DD:EE:01; Java's formatter prints
   * negative bytes as unsigned.
   */
  fun formatMac(mac: ByteArray): String = mac.joinToString(":") { "%02X".format(it) }

  fun buildPacket(mac: ByteArray): ByteArray {
    require(mac.size == 6)
    // Magic packet: six 0xFF bytes, then the MAC sixteen times, giving 6 + 96 = 102 bytes.
    val p = ByteArray(6 + 16 * 6) { 0xFF.toByte() }
    // Copies land at offsets 6, 12, … 96, and the first six bytes keep the 0xFF fill.
    for (i in 0 until 16) System.arraycopy(mac, 0, p, 6 + i * 6, 6)
    return p
  }

  private fun mask(prefix: Int, octet: Int): Int {
    val n = (prefix - octet * 8).coerceIn(0, 8)
    // Network bits of one octet; for prefix 20, octet 2 keeps 4 bits (0xF0) and octet 3 keeps none
    // (0).
    return if (n == 0) 0 else (0xFF shl (8 - n)) and 0xFF
  }

  fun directedBroadcast(ip: String, prefix: Int): String {
    val a = InetAddress.getByName(ip).address
    return (0..3).joinToString(".") { i -> ((a[i].toInt() and 0xFF) or (mask(prefix, i).inv() and 0xFF)).toString() }
  }

  fun sameSubnet(a: String, b: String, prefix: Int): Boolean {
    val aa = InetAddress.getByName(a).address
    val bb = InetAddress.getByName(b).address
    return (0..3).all { i -> (aa[i].toInt() and mask(prefix, i)) == (bb[i].toInt() and mask(prefix, i)) }
  }

  /**
   * A null local means an unbound socket whose address the system picks.
   */
  class Plan(val local: String?, val target: InetSocketAddress)

  fun plan(locals: List<WakeNic>, target: WakeNic?, explicitBroadcast: String? = null): List<Plan> {
    val out = ArrayList<Plan>()
    fun add(local: String?, host: String) {
      for (port in PORTS) {
        // Each local, host and port combination is added once, even when two broadcast addresses
        // come out equal.
        if (out.none { it.local == local && it.target.hostString == host && it.target.port == port })
          out.add(Plan(local, InetSocketAddress(host, port)))
      }
    }
    for (n in locals) {
      // Entries without an IPv4 address add no plans.
      val ip = n.ip ?: continue
      add(ip, "255.255.255.255")
      add(ip, directedBroadcast(ip, n.prefix))
    }
    // a target outside every local subnet gets its own directed broadcast
    if (target != null && target.ip != null && target.prefix in 1..31) {
      // The smaller prefix is used, so the wider of the two subnets decides whether the target
      // counts as reachable.
      val reachable = locals.any { n ->
        n.ip != null && sameSubnet(n.ip!!, target.ip!!, minOf(n.prefix, target.prefix))
      }
      if (!reachable) add(null, directedBroadcast(target.ip!!, target.prefix))
    }
    if (explicitBroadcast != null) add(null, explicitBroadcast)
    return out
  }

  fun localNics(): List<WakeNic> {
    val out = ArrayList<WakeNic>()
    try {
      for (ni in NetworkInterface.getNetworkInterfaces()) {
        if (!ni.isUp || ni.isLoopback || ni.isVirtual) continue
        for (ia in ni.interfaceAddresses) {
          val addr = ia.address as? Inet4Address ?: continue
          // Link-local addresses and non-positive prefixes are skipped.
          if (addr.isLinkLocalAddress || ia.networkPrefixLength <= 0) continue
          out.add(WakeNic(mac = "00:00:00:00:00:00", name = ni.name,
            kind = if (ni.name.startsWith("wlan")) "wifi" else "ethernet",
            ip = addr.hostAddress, prefix = ia.networkPrefixLength.toInt()))
          // Only the first usable IPv4 address of each interface is kept.
          break
        }
      }
    } catch (_: IOException) {}
    return out
  }

  fun send(mac: ByteArray, plans: List<Plan>, repeats: Int = 3, gapMs: Long = 100,
           sender: (String?, InetSocketAddress, ByteArray) -> Boolean = ::udpSend): Int {
    val packet = buildPacket(mac)
    var sent = 0
    // Rounds are separated by gapMs, with no pause after the last round.
    repeat(repeats) {
      // Every plan gets the same packet in each round; a false from sender only leaves the count
      // unchanged.
      for (p in plans) if (sender(p.local, p.target, packet)) sent++
      if (it < repeats - 1 && gapMs > 0) Thread.sleep(gapMs)
    }
    // Successful sends over all rounds, at most repeats times plans.size.
    return sent
  }

  /**
   * Binds to the given local address on an ephemeral port, enables broadcast, sends once and
   * closes the socket. Any IOException, including an unresolvable local address, becomes false.
   */
  private fun udpSend(local: String?, target: InetSocketAddress, packet: ByteArray): Boolean {
    return try {
      (if (local != null) DatagramSocket(InetSocketAddress(InetAddress.getByName(local), 0)) else DatagramSocket())
        .use { s -> s.broadcast = true; s.send(DatagramPacket(packet, packet.size, target)) }
      true
    } catch (_: IOException) { false }
  }
}

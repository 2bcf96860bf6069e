/*
 * Hand-builds a DER self-signed X.509 certificate from tag-length-value helpers. create nests them
 * into a body that names the device UUID as both issuer and subject, signs it with the private
 * key, then wraps the body, algorithm identifier and signature together.
 */
package app.lft.core

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.SecureRandom
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Membuat sertifikat X.509 self-signed (DER) dengan CN = deviceId. */
object SelfSigned {
    fun create(deviceId: UUID, kp: KeyPair): ByteArray {
        val name = seq(set(seq(oid("2.5.4.3"), utf8(deviceId.toString()))))
        val now = System.currentTimeMillis()
        // Validity starts a day before now and ends 3650 days ahead, so a peer whose clock is up
        // to a day behind still accepts it.
        val validity = seq(utcTime(Date(now - 86_400_000L)), utcTime(Date(now + 3650L * 86_400_000L)))
        // Clearing the top bit keeps the serial positive, so integer adds no padding byte. A zero
        // lead byte then becomes 1 to keep the encoding minimal.
        val serial = ByteArray(16).also { SecureRandom().nextBytes(it); it[0] = (it[0].toInt() and 0x7F).toByte() }
        if (serial[0].toInt() == 0) serial[0] = 1
        val tbs = seq(
            tagged(0xA0, integer(byteArrayOf(2))),   // v3
            integer(serial),
            seq(oid("1.2.840.10045.4.3.2")),
            name, validity, name,
            kp.public.encoded,
            tagged(0xA3, seq(
                seq(oid("2.5.29.15"), der(1, byteArrayOf(0xff.toByte())), octets(der(3, byteArrayOf(7, 0x80.toByte())))),
                seq(oid("2.5.29.37"), octets(seq(oid("1.3.6.1.5.5.7.3.1"), oid("1.3.6.1.5.5.7.3.2"))))
            ))
        )
        // Only the body is signed. The DER ECDSA signature then goes into the BIT STRING after a
        // zero unused-bits byte.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(tbs); sign() }
        return seq(tbs, seq(oid("1.2.840.10045.4.3.2")), der(3, byteArrayOf(0) + sig))
    }

    /**
     * Lengths under 128 use the short form, larger ones the long form: 200 gives 81 C8 and 300
     * gives 82 01 2C.
     */
    private fun len(n: Int): ByteArray = when {
        n < 128 -> byteArrayOf(n.toByte())
        n < 256 -> byteArrayOf(0x81.toByte(), n.toByte())
        else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
    }
    private fun der(tag: Int, content: ByteArray): ByteArray = byteArrayOf(tag.toByte()) + len(content.size) + content
    private fun concat(parts: Array<out ByteArray>): ByteArray = ByteArrayOutputStream().also { o -> parts.forEach { o.write(it) } }.toByteArray()
    private fun seq(vararg parts: ByteArray) = der(0x30, concat(parts))
    private fun set(vararg parts: ByteArray) = der(0x31, concat(parts))
    private fun tagged(tag: Int, content: ByteArray) = der(tag, content)
    private fun octets(content: ByteArray) = der(0x04, content)
    private fun utf8(s: String) = der(0x0c, s.toByteArray())
    /**
     * A set high bit would read as negative, so a 0x00 byte goes in front: [0x80] encodes as 02 02
     * 00 80.
     */
    private fun integer(b: ByteArray) = der(0x02, if (b[0].toInt() and 0x80 != 0) byteArrayOf(0) + b else b)
    private fun utcTime(d: Date): ByteArray {
        val f = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return der(0x17, f.format(d).toByteArray(Charsets.US_ASCII))
    }
    /**
     * The first two arcs share one byte as 40*a+b. The other arcs are written in base 128, with
     * the high bit set on every byte but the last: 840 becomes 86 48.
     */
    private fun oid(dotted: String): ByteArray {
        val c = dotted.split('.').map { it.toLong() }
        val out = ByteArrayOutputStream()
        out.write((c[0] * 40 + c[1]).toInt())
        for (i in 2 until c.size) {
            var v = c[i]; val tmp = mutableListOf<Int>()
            do { tmp.add((v and 0x7F).toInt()); v = v shr 7 } while (v > 0)
            for (j in tmp.indices.reversed()) out.write(tmp[j] or if (j != 0) 0x80 else 0)
        }
        return der(0x06, out.toByteArray())
    }

}

/*
 * Writes and reads length-prefixed frames: an 8-byte header holds a big-endian length, a type byte
 * and a flags byte, and the payload follows. write and writeJson flush each control frame.
 * writeData adds a 12-byte item and offset subheader and does not flush. readHeader checks the
 * length before read allocates the payload, and skip drops payload bytes the caller does not want.
 */
package app.lft.core

import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream

/** I/O bingkai LFT. */
object FrameIO {

    const val MAX_PAYLOAD: Int = 4_194_304 // 4 MiB
    const val DATA_SUBHEADER: Int = 12

    fun write(out: OutputStream, type: Int, flags: Int, payload: ByteArray) {
        if (payload.size > MAX_PAYLOAD) throw ProtocolException("payload terlalu besar")
        val header = ByteArray(8)
        // The length counts the payload plus the four header bytes after the length field, so a
        // 10-byte payload is sent as 14; bytes 6 and 7 stay zero.
        putInt(header, 0, payload.size + 4)
        header[4] = type.toByte()
        header[5] = flags.toByte()
        out.write(header)
        if (payload.isNotEmpty()) out.write(payload)
        out.flush()
    }

    fun writeJson(out: OutputStream, type: Int, flags: Int, msg: Map<String, Any?>) {
        write(out, type, flags, Json.stringify(msg).toByteArray(Charsets.UTF_8))
    }

    /** Frame DATA: subheader 12 byte + data. */
    fun writeData(out: OutputStream, itemId: Long, offset: Long, data: ByteArray, off: Int, len: Int) {
        val header = ByteArray(8 + DATA_SUBHEADER)
        // With len 100 the length field is 100 + 12 + 4 = 116; the flags byte 5 stays zero.
        putInt(header, 0, len + DATA_SUBHEADER + 4)
        header[4] = FrameType.DATA.toByte()
        putInt(header, 8, itemId.toInt())
        // The offset goes into bytes 12 to 19 in big-endian order, which is the layout getLong
        // reads back.
        for (i in 0 until 8) header[12 + i] = (offset ushr (56 - 8 * i)).toByte()
        out.write(header)
        out.write(data, off, len)
    }

    class Header(val type: Int, val flags: Int, val payloadLength: Int)

    fun readHeader(inp: DataInputStream, maxPayload: Int = MAX_PAYLOAD): Header {
        val header = ByteArray(8)
        inp.readFully(header)
        val length = getInt(header, 0).toLong() and 0xFFFFFFFFL
        // Batas atas memberi ruang untuk subheader DATA di atas MAX_PAYLOAD.
        if (length < 4 || length - 4 > minOf(maxPayload, MAX_PAYLOAD + DATA_SUBHEADER).toLong()) {
            throw ProtocolException("panjang frame tidak valid: $length")
        }
        return Header(header[4].toInt() and 0xFF, header[5].toInt() and 0xFF, (length - 4).toInt())
    }

    fun read(inp: DataInputStream, maxPayload: Int = MAX_PAYLOAD): Frame {
        val h = readHeader(inp, maxPayload)
        val payload = ByteArray(h.payloadLength)
        if (h.payloadLength != 0) inp.readFully(payload)
        return Frame(h.type, h.flags, payload)
    }

    /** Lewati `n` byte dari aliran. */
    fun skip(inp: DataInputStream, n: Int) {
        val buf = ByteArray(8192)
        var left = n
        while (left > 0) {
            // read may return fewer bytes than asked, so the loop repeats until n bytes are
            // consumed.
            val r = inp.read(buf, 0, minOf(buf.size, left))
            if (r < 0) throw EOFException()
            left -= r
        }
    }

    /**
     * Stores the most significant byte first, the same order getInt reads.
     */
    fun putInt(b: ByteArray, off: Int, v: Int) {
        b[off] = (v ushr 24).toByte(); b[off + 1] = (v ushr 16).toByte()
        b[off + 2] = (v ushr 8).toByte(); b[off + 3] = v.toByte()
    }

    fun getInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
            ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

    fun getLong(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        return v
    }
}

/*
 * Holds the values written into the frame type byte, grouped by range: handshake, per-item
 * transfer, cancel, done, peers, sync mode, pairing and fetch, power, event log, and error and
 * ping.
 */
package app.lft.core

/** Tipe bingkai. */
object FrameType {
    const val HELLO = 0x01
    const val OFFER = 0x02
    const val ACCEPT = 0x03
    const val REJECT = 0x04

    /**
     * These are item transfer frames; DATA carries the 12-byte subheader that FrameIO.writeData
     * builds.
     */
    const val ITEM_BEGIN = 0x10
    const val DATA = 0x11
    const val ITEM_END = 0x12
    const val ACK = 0x13
    const val ITEM_RESULT = 0x14

    const val CANCEL = 0x21

    const val DONE = 0x30
    const val PEERS = 0x40

    // Mode "Sinkron"
    const val SYNC_PROPOSE = 0x60
    const val SYNC_REPLY = 0x61
    const val SYNC_LIST = 0x62
    const val SYNC_LIST_REPLY = 0x63
    const val SYNC_MANIFEST_REQ = 0x64
    const val SYNC_MANIFEST = 0x65
    const val SYNC_DELETE = 0x66
    const val SYNC_DELETE_REPLY = 0x67
    const val SYNC_PULL = 0x68
    const val SYNC_PULL_REPLY = 0x69

    const val SYNC_NUDGE = 0x6A

    // Pairing dan pengambilan berkas
    const val PAIR_REQUEST = 0x50
    const val PAIR_RESULT = 0x51
    const val FETCH_LIST = 0x6B
    const val FETCH_LIST_REPLY = 0x6C
    const val FETCH_REQUEST = 0x6D
    const val FETCH_REPLY = 0x6E

    // Perintah daya
    const val POWER_REQUEST = 0x71
    const val POWER_REPLY = 0x72

    // Log peristiwa
    const val FETCH_LOG = 0x6F
    const val FETCH_LOG_REPLY = 0x70

    /**
     * Every value is at most 0x7F, so FrameIO's toByte and readHeader's mask with 0xFF give the
     * same number back.
     */
    const val ERROR = 0x7E
    const val PING = 0x7F

    /** Bit 0 dari `flags`: pesan ini adalah balasan. */
    const val FLAG_REPLY = 0x01
}

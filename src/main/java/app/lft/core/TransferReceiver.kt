/*
 * Receives the items of a validated offer as a stream of frames, one item at a time, until DONE.
 * ITEM_BEGIN opens a writer and a SHA-256 digest. DATA frames must arrive contiguously and stay
 * within the declared size. ITEM_END checks the size and hash, then commits or aborts and replies
 * with ITEM_RESULT. Per-item state lives in local variables that are reset at each begin and end.
 * session.completed and session.skipped record finished ids, and DONE is only accepted once they
 * cover every offered item.
 */
package app.lft.core

import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest

object TransferReceiver {
    /**
     * Progress ACK interval, 8 MiB.
     */
    private const val ACK_EVERY = 8L * 1024 * 1024

    /**
     * Terima pesan sampai DONE/CANCEL. Melempar [CancelledByUserException] bila [Job.cancelled]
     * (lawan dikabari dulu), [ProtocolException] untuk pelanggaran.
     */
    fun run(
        wire: Wire,
        setTimeout: (Int) -> Unit,
        vo: ValidatedOffer,
        session: ReceiveSession,
        defaultSink: ReceiveSink,
        job: Job,
        syncRoot: File? = null,
    ) {
        // A sink set on the session replaces the default.
        val sink: ReceiveSink = session.sinkOverride ?: defaultSink
        // A sync offer with no syncRoot is written through the normal sink.
        val syncMode = vo.offer.kind == Offer.KIND_SYNC && syncRoot != null
        // Lookup by id, also used at DONE to count offered items; with duplicate ids the last one
        // wins.
        val byId = vo.offer.items.associateBy { it.id }
        // Sized for the largest DATA payload; readHeader is given this size as its limit.
        val buf = ByteArray(FrameIO.MAX_PAYLOAD + FrameIO.DATA_SUBHEADER)

        // itemDecl is null whenever no item is open; the variables below only have meaning while
        // it is set.
        var itemId = -1
        var itemDecl: OfferItem? = null
        var received = 0L
        var writer: ItemWriter? = null
        var digest: MessageDigest? = null
        var since = 0L
        var conflicted = false

        try {
            // Socket read timeout of 60 seconds.
            setTimeout(60_000)
            while (true) {
                // Checked once per frame, so a blocked read delays cancellation until the next
                // frame or the timeout.
                if (job.cancelled) {
                    // kabar ke lawan sebisanya; gagal kirim diabaikan
                    runCatching { wire.send(FrameType.CANCEL, 0, mapOf("reason" to "user")) }
                    throw CancelledByUserException()
                }
                val h = FrameIO.readHeader(wire.input, buf.size)
                when (h.type) {
                    // CANCEL dari lawan
                    FrameType.CANCEL -> { FrameIO.skip(wire.input, h.payloadLength); throw CancelledByUserException() }
                    // keepalive: dibalas dengan flag 1
                    FrameType.PING -> {
                        FrameIO.skip(wire.input, h.payloadLength)
                        // The reply has an empty body.
                        wire.sendRaw(FrameType.PING, FrameType.FLAG_REPLY, ByteArray(0))
                    }
                    // ITEM_BEGIN
                    FrameType.ITEM_BEGIN -> {
                        val begin = readJson(wire.input, h.payloadLength)
                        // Items cannot overlap.
                        if (itemDecl != null) throw ProtocolException("ITEM_BEGIN saat item lain berjalan")
                        // A missing id becomes -1, which byId does not hold, so it fails as
                        // unknown.
                        itemId = begin.int("id") ?: -1
                        val decl = byId[itemId] ?: throw ProtocolException("item tidak dikenal")
                        // A finished item cannot be sent again, but an item that failed its hash
                        // is in neither set and may begin again.
                        if (itemId in session.completed || itemId in session.skipped)
                            throw ProtocolException("item sudah selesai")
                        // A missing offset counts as 0.
                        if ((begin.long("offset") ?: 0L) != 0L)
                            throw ProtocolException("offset resume tidak didukung")
                        itemDecl = decl
                        job.currentItem = vo.paths[itemId]
                        conflicted = false
                        received = 0L
                        if (syncMode) {
                            val rel = vo.paths[itemId]!!
                            // Conflict check before receiving; it also gets whether the path was
                            // renamed.
                            val c = SyncGuard.check(syncRoot!!, rel, decl, itemId in vo.renamed)
                            // A conflicted item is still read frame by frame to stay in step with
                            // the stream, but its bytes are dropped.
                            if (c != null) { conflicted = true; writer = null; digest = null }
                            else {
                                writer = SyncDirectorySink(syncRoot).create(vo.paths[itemId]!!, decl.size, decl.mtime)
                                digest = MessageDigest.getInstance("SHA-256")
                            }
                        } else {
                            writer = sink.create(vo.paths[itemId]!!, decl.size, decl.mtime)
                            digest = MessageDigest.getInstance("SHA-256")
                        }
                        // Restarts the ACK counter for each item.
                        since = 0L
                    }
                    // DATA: id (4 bita), offset (8 bita), lalu isi
                    FrameType.DATA -> {
                        val d = itemDecl ?: throw ProtocolException("DATA tanpa ITEM_BEGIN")
                        // The payload must hold at least the id and offset header.
                        if (h.payloadLength < FrameIO.DATA_SUBHEADER) throw ProtocolException("DATA terlalu pendek")
                        wire.input.readFully(buf, 0, h.payloadLength)
                        // The id is read as unsigned 32-bit, so it is compared as a Long.
                        val frameId = FrameIO.getInt(buf, 0).toLong() and 0xffffffffL
                        val offset = FrameIO.getLong(buf, 4)
                        val n = h.payloadLength - FrameIO.DATA_SUBHEADER
                        // The offset must equal the bytes already received. After frames of 1000
                        // and 500 bytes the next offset must be 1500, and the total may not pass
                        // the declared size.
                        if (frameId != itemId.toLong() || offset != received ||
                            received + n > d.size) throw ProtocolException("DATA di luar urutan/ukuran")
                        if (!conflicted) {
                            digest!!.update(buf, FrameIO.DATA_SUBHEADER, n)
                            writer!!.write(buf, FrameIO.DATA_SUBHEADER, n)
                        }
                        received += n
                        since += n
                        // Job progress also counts bytes from conflicted items.
                        job.add(n.toLong())
                        // since goes back to zero rather than keeping the excess. With 3 MiB
                        // frames an ACK goes out after the third (9 MiB).
                        if (since >= ACK_EVERY) {
                            // ACK kemajuan
                            wire.send(FrameType.ACK, 0, mapOf("id" to itemId, "offset" to received))
                            since = 0L
                        }
                    }
                    // ITEM_END; hasil item dikirim dengan tipe 20
                    FrameType.ITEM_END -> {
                        val end = readJson(wire.input, h.payloadLength)
                        val d = itemDecl ?: throw ProtocolException("ITEM_END tanpa item")
                        if ((end.int("id") ?: -1) != d.id) throw ProtocolException("ITEM_END tidak cocok")
                        // A conflicted item ends as skipped and counts as done, with reason
                        // conflict.
                        if (conflicted) {
                            session.skipped.add(d.id)
                            job.conflicts.add(vo.paths[d.id] ?: d.path)
                            job.itemsDone++
                            wire.send(FrameType.ITEM_RESULT, 0, mapOf("id" to itemId, "ok" to false, "reason" to "conflict"))
                            writer = null; itemDecl = null; conflicted = false; digest = null
                        } else {
                            // The hash is lowercase hex, compared ignoring case. A missing sha256
                            // gives an empty string, which never matches.
                            val sha = digest!!.digest().joinToString("") { "%02x".format(it) }
                            // A short item, with fewer bytes than declared, fails here even if the
                            // hash matched.
                            val ok = received == d.size && sha.equals(end.str("sha256") ?: "", ignoreCase = true)
                            var syncHandled = false
                            // Checked again after receiving, since the destination may have
                            // changed during the transfer; on conflict the received data is thrown
                            // away.
                            if (ok && syncMode) {
                                val rel = vo.paths[d.id]!!
                                val c = SyncGuard.check(syncRoot!!, rel, d, d.id in vo.renamed)
                                if (c != null) {
                                    writer!!.abort()
                                    session.skipped.add(d.id)
                                    job.conflicts.add(vo.paths[d.id] ?: d.path)
                                    job.itemsDone++
                                    wire.send(FrameType.ITEM_RESULT, 0, mapOf("id" to itemId, "ok" to false, "reason" to "conflict"))
                                    syncHandled = true
                                }
                            }
                            if (!syncHandled) {
                                if (ok) {
                                    // commit returns the final destination, which is kept on the
                                    // job.
                                    val dest = writer!!.commit()
                                    session.completed.add(d.id)
                                    job.itemsDone++
                                    job.destination = dest
                                    wire.send(FrameType.ITEM_RESULT, 0, mapOf("id" to itemId, "ok" to true))
                                } else {
                                    // The item is not added to completed or skipped, so DONE will
                                    // be refused unless it is sent again successfully.
                                    writer!!.abort()
                                    job.add(-received)   // rewind
                                    wire.send(FrameType.ITEM_RESULT, 0, mapOf("id" to itemId, "ok" to false, "reason" to "hash"))
                                }
                            }
                            // Clearing writer after commit or abort keeps the finally block from
                            // aborting it a second time.
                            writer = null; itemDecl = null; digest = null
                        }
                    }
                    // DONE
                    FrameType.DONE -> {
                        FrameIO.skip(wire.input, h.payloadLength)
                        // Completed plus skipped must equal the number of offered ids.
                        if (session.completed.size + session.skipped.size != byId.size)
                            throw ProtocolException("DONE sebelum semua item selesai")
                        return
                    }
                    else -> throw ProtocolException("frame tak terduga: ${h.type}")
                }
            }
        } finally {
            writer?.abort()   // item setengah jadi dibuang
        }
    }

    private fun readJson(inp: DataInputStream, len: Int): Map<String, Any?> {
        // The 64 KiB limit is checked before the buffer is allocated.
        if (len > 65_536) throw ProtocolException("pesan kontrol terlalu besar")
        val bytes = ByteArray(len); inp.readFully(bytes)
        // JSON errors are reported as protocol violations.
        return try { Json.parseObject(bytes) } catch (e: Json.JsonException) {
            throw ProtocolException("JSON tidak valid: ${e.message}")
        }
    }
}
